/*
 * Stores, looks up and removes sync status records through ActiveObjects, handing callers a
 * SyncStatusAoProxy that holds only the row id. When this plugin's enable event arrives, entries
 * still NEW, RUNNING or CANCELLING on this node or on a node gone from the cluster are set to
 * DEAD, once per instance. Creating a status writes the status row and its attributes row in one
 * transaction. Every deletion path removes message, user result and attribute rows before the
 * status row itself. Bulk cleanups pick ids by age, by connector or by missing connector and
 * delete them in chunks, with a separate age-based cleanup for the legacy tables.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResultRepository;
import de.priritor.usersync.heartbeat.HeartbeatSender;
import de.priritor.usersync.impl.legacy.AoAtlasUserResult;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatus;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatusMessage;
import de.priritor.usersync.util.UserSyncPluginProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.DisposableBean;

@Named("syncStatusRepository")
@ExportAsService
public class SyncStatusRepositoryImpl implements SyncStatusRepository, DisposableBean {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SyncStatusRepositoryImpl.class);
    /**
     * Written into the CONNECTOR_ID column of every status made by create; every lookup here
     * filters on CONN_UID instead.
     */
    private static final int DUMMY_CONNECTOR_ID = 0;
    /**
     * Column that links user result and attribute rows to a status row's ID; it is also used in
     * the WHERE clauses built for deletion.
     */
    public static final String SYNC_STATUS_ID = "SYNC_STATUS_ID";
    private final ActiveObjects ao;
    private final ClusterNodeInformation clusterInformation;
    private final EventPublisher eventPublisher;
    /**
     * Lets the dead-marking run at most once per instance, even if this plugin's enable event is
     * delivered more than once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Single placeholder, bound to the connector uid in every query that uses it.
     */
    private static final String WHERE_CONN_UID = "CONN_UID = ?";
    /**
     * Caps the placeholders in one IN list; for example 1,234 ids are deleted in chunks of 500,
     * 500 and 234.
     */
    private static final int MAX_AMOUNT_IDS_TO_DELETE = 500;
    private final ConnectorService connectorService;
    private final SyncUserResultRepository syncUserResultRepository;
    private final HeartbeatSender heartbeatSender;

    @Inject
    public SyncStatusRepositoryImpl(
            @ComponentImport ActiveObjects ao,
            @ComponentImport EventPublisher eventPublisher,
            SyncUserResultRepository syncUserResultRepository,
            ClusterNodeInformation clusterInformation,
            ConnectorService connectorService,
            HeartbeatSender heartbeatSender) {
        this.ao = ao;
        this.eventPublisher = eventPublisher;
        // Registration happens here so the listener receives PluginEnabledEvent; it is undone on
        // this plugin's own enable event or in destroy.
        eventPublisher.register(this);
        this.clusterInformation = clusterInformation;
        this.connectorService = connectorService;
        this.syncUserResultRepository = syncUserResultRepository;
        this.heartbeatSender = heartbeatSender;
    }

    /**
     * When the plugin has been enabled, we need to set Syncs being RUNNING or NEW
     * to the DEAD status, if they belong to this node or to a node that no longer exists.
     */
    @EventListener
    public void checkForSyncStatusToBeMarkedDead(final PluginEnabledEvent pluginEnabledEvent) {
        // Enable events arrive for every plugin, so only the one whose key matches the "pluginkey"
        // property is handled.
        if (Objects.equals(UserSyncPluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            // Unregistering first means later enable events no longer reach this instance.
            eventPublisher.unregister(this);
            if (initialized.compareAndSet(false, true)) {
                logger.debug("Checking for SyncStatus to be marked DEAD");
                markSyncsAsDeadIfNeeded();
            } else {
                logger.warn("Already initialized, this method should have been called only once");
            }
        }
    }

    /**
     * called after the plugin has been enabled.
     */
    @Override
    public void markSyncsAsDeadIfNeeded() {
        final Set<String> allNodeIds = clusterInformation.getAllNodeIds();
        for (SyncStatus syncStatus : getRunningOrNew()) {
            // A status is marked dead if its owner is this node, whose earlier run ended with the
            // restart, or if its owner is missing from the cluster; entries owned by other live
            // nodes are left alone. CANCELLING entries are included, because getRunningOrNew
            // returns them too.
            if (syncStatus.getClusterNode().equals(clusterInformation.getNodeId())
                    || !allNodeIds.contains(syncStatus.getClusterNode())) {
                // The status is changed through the proxy for the stored row, not through a
                // returned copy.
                syncStatus.setStatus(Task.Status.DEAD);
                logger.warn(
                        "SyncStatus {} from connector {} was marked as RUNNING or NEW " +
                                " on this node {} on startup, setting status to DEAD",
                        syncStatus.getId(),
                        syncStatus.getConnectorUID(),
                        syncStatus.getClusterNode());
            }
        }
    }

    /**
     * Unregisters from the event publisher. New or running syncs are not checked here to avoid a deadlock
     * when updating; their status is updated when the plugin is enabled again.
     */
    @Override
    public void destroy() {
        eventPublisher.unregister(this);
        logger.debug("Skipping Check for new or running syncs to avoid a deadlock when updating, " +
                "the status will be updated when the plugin is enabling again.");
    }

    @Override
    @Nonnull
    public SyncStatusAoProxy create(@Nonnull final String connectorUID, final boolean simulate, boolean scheduled) {
        // Uses the id of the node that makes the call as the owner.
        return create(connectorUID, simulate, scheduled, clusterInformation.getNodeId());
    }

    @Override
    @Nonnull
    public SyncStatusAoProxy create(@Nonnull final String connectorUID, final boolean simulate, boolean scheduled, @Nonnull final String nodeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating new SyncStatus for connector {}", StringUtil.sanitize(connectorUID));
        }
        // Both inserts share one transaction, so a failure on the attributes insert rolls back the
        // status row as well.
        return ao.executeInTransaction(() -> {
            // One timestamp serves both CREATED_TIME and LAST_MODIFIED_TIME, so a new entry starts
            // unmodified.
            long now = new Date().getTime();
            final AoSyncStatus aoSyncStatus = ao.create(AoSyncStatus.class, new DBParam("STATUS", Task.Status.NEW.toString()),
                    new DBParam("CONN_UID", connectorUID),
                    new DBParam("CONNECTOR_ID", DUMMY_CONNECTOR_ID),
                    new DBParam("CREATED_TIME", now),
                    new DBParam("LAST_MODIFIED_TIME", now),
                    new DBParam("CLUSTER_NODE", nodeId),
                    new DBParam("RESULT", SyncStatus.Result.PENDING.toString()));

            // The attributes row points to the status by its generated ID, so the status row must
            // exist first.
            ao.create(AoSyncStatusAttributes.class
                    , new DBParam(SYNC_STATUS_ID, aoSyncStatus.getID())
                    , new DBParam("SIMULATE", simulate)
                    , new DBParam("SCHEDULED", scheduled)
            );

            // Only the id goes into the proxy; the AoSyncStatus entity itself is not kept.
            return new SyncStatusAoProxy(ao, syncUserResultRepository, aoSyncStatus.getID(), heartbeatSender);
        });

    }

    @Override
    @Nonnull
    public Optional<SyncStatusAoProxy> get(final int id) {
        AoSyncStatus syncStatus = ao.executeInTransaction(() -> ao.get(AoSyncStatus.class, id));
        // An unknown id gives Optional.empty rather than a proxy for a missing row.
        if (syncStatus == null) {
            return Optional.empty();
        }
        return Optional.of(new SyncStatusAoProxy(ao, syncUserResultRepository, syncStatus.getID(), heartbeatSender));
    }

    @Override
    @Nullable
    public SyncStatusAoProxy getLast(@Nonnull String connectorUID) {
        // Orders by ID DESC with limit 1 to fetch the row with the highest ID; null is returned
        // when the connector has no rows.
        AoSyncStatus[] statusArray = ao.executeInTransaction(
                () -> ao.find(AoSyncStatus.class,
                        Query.select().where(WHERE_CONN_UID, connectorUID)
                                .order("ID DESC")
                                .limit(1)));
        if (statusArray.length < 1) {
            return null;
        }
        return new SyncStatusAoProxy(ao, syncUserResultRepository, statusArray[0].getID(), heartbeatSender);
    }

    @Override
    @Nonnull
    public List<SyncStatusAoProxy> getAll() {
        return ao.executeInTransaction(
                () -> Arrays.stream(ao.find(AoSyncStatus.class))
                        .map((AoSyncStatus aoSyncStatus) -> new SyncStatusAoProxy(ao, syncUserResultRepository, aoSyncStatus.getID(), heartbeatSender))
                        .collect(Collectors.toList()));
    }

    @Nonnull
    @Override
    public List<SyncStatusAoProxy> getAllForConnector(final String connectorUID, final int offset, final int count) {
        // A negative count means no limit; for example count -1 becomes Integer.MAX_VALUE, while
        // offset 10 and count 5 return the 11th to 15th highest ids.
        int effectiveCount = (count < 0) ? Integer.MAX_VALUE : count;
        return ao.executeInTransaction(
                () -> Arrays.stream(ao.find(AoSyncStatus.class,
                        Query.select().where(WHERE_CONN_UID, connectorUID)
                                .limit(effectiveCount)
                                .offset(offset)
                                .order("ID DESC")
                ))
                        .map((AoSyncStatus aoSyncStatus) -> new SyncStatusAoProxy(ao, syncUserResultRepository, aoSyncStatus.getID(), heartbeatSender))
                        .collect(Collectors.toList()));
    }

    @Override
    public int countForConnector(@Nonnull String connectorUID) {
        return ao.executeInTransaction(() -> ao.count(AoSyncStatus.class, Query.select().where(WHERE_CONN_UID, connectorUID)));
    }

    @Override
    @Nonnull
    public List<SyncStatus> getRunningOrNew() {
        return ao.executeInTransaction(() -> {
            // CANCELLING rows are returned as well, so cancellations in progress count as active
            // here.
            final AoSyncStatus[] withRunningStatus = ao.find(AoSyncStatus.class, " STATUS = 'RUNNING' OR STATUS = 'CANCELLING' OR STATUS = 'NEW' ");
            return Arrays.stream(withRunningStatus)
                    .map((AoSyncStatus aoStatus) -> new SyncStatusAoProxy(ao, syncUserResultRepository, aoStatus.getID(), heartbeatSender))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public boolean isRunning(@Nonnull final String connectorUID) {
        return ao.executeInTransaction(() -> {
            // Unlike getRunningOrNew, NEW does not count here; only RUNNING or CANCELLING rows
            // make this true.
            final AoSyncStatus[] runningStatus = ao.find(AoSyncStatus.class, "CONN_UID = ? AND ( STATUS = 'RUNNING' OR STATUS = 'CANCELLING' ) ", connectorUID);
            return runningStatus.length != 0;
        });
    }

    @Override
    public boolean delete(final int id) {
        return ao.executeInTransaction(() -> {
            final AoSyncStatus status = ao.get(AoSyncStatus.class, id);
            // An unknown id returns false and touches nothing.
            if (status != null) {
                final String resultFilePath = status.getResultFilePath();
                if (resultFilePath != null) {
                    final Path path = Paths.get(resultFilePath);
                    try {
                        // If deleting the result file fails, this is only logged; the database
                        // rows are removed anyway.
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        logger.warn("Deleting result-file {} for status {} failed", path, id, e);
                    }
                }
                // Calls the private overload, which removes dependent rows before the status row.
                delete(status);
                return true;
            }
            return false;
        });
    }

    /**
     * This will generate 'amountOfEntries' entries within the AO sync status table, and for each
     * entry 5 entries in the sync status message table as well as 5 entries in the sync user result table.
     *
     * @param connectorUID Connector key to which the sync status should be assigned
     * @param amountOfEntries amount of sync status entries to be created
     *
     * @return the amount of sync status entries created. Each entry is created in its own transaction.
     */
    @Override
    public int generateDummyEntriesForStatusRepoAndOtherTables(@Nonnull final String connectorUID, int amountOfEntries) {
        // Status rows are collected first, each in its own transaction, and messages and user
        // results are then attached to them in later loops.
        List<AoSyncStatus> aoSyncStati = new ArrayList<>();
        for (int i = 0; i < amountOfEntries; i++) {
            AoSyncStatus syncStatus = ao.executeInTransaction(() -> {
                long now = new Date().getTime();

                return ao.create(AoSyncStatus.class,
                        new DBParam("STATUS", Task.Status.DONE.toString()),
                        new DBParam("CONN_UID", connectorUID),
                        new DBParam("CONNECTOR_ID", 1234),
                        new DBParam("CREATED_TIME", now),
                        new DBParam("LAST_MODIFIED_TIME", now),
                        new DBParam("CLUSTER_NODE", clusterInformation.getNodeId()),
                        new DBParam("RESULT", SyncStatus.Result.SUCCESS.toString()));
            });
            aoSyncStati.add(syncStatus);
        }

        for (AoSyncStatus syncStatus : aoSyncStati) {
            for (int i = 0; i < 5; i++) {
                final int dummyIndex = i;
                // Each message gets its own transaction, which also updates the status's
                // LAST_MODIFIED_TIME to the current time.
                ao.executeInTransaction(() -> {
                    final AoSyncStatusMessage msg = ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", "dummy " + dummyIndex));
                    msg.setAoSyncStatus(syncStatus);
                    msg.save();

                    syncStatus.setLastModifiedTime(new Date().getTime());
                    syncStatus.save();
                    return null;
                });
            }
        }

        // also create sync user results for each status

        for (AoSyncStatus syncStatus : aoSyncStati) {
            for (int i = 0; i < 5; i++) {
                ao.executeInTransaction(() -> ao.create(
                        AoSyncUserResult.class,
                        new DBParam("OPERATION", "ADDED"),
                        new DBParam("RESULT_JSON", "{}"),
                        new DBParam("SUCCESS", true),
                        new DBParam(SYNC_STATUS_ID, syncStatus.getID())
                ));
            }
        }

        // Counts only status rows; for example an amount of 3 gives 3 status rows, 15 messages and
        // 15 user results, and zero or a negative amount gives 0.
        return aoSyncStati.size();
    }

    /**
     * completely deletes given status (and status messages connected to it) by looking for status where the "LAST_MODIFIED_TIME < now-olderThanInSeconds"
     * and only if status is finished. (cancelled/dead/done are considered to be finished)
     *
     * @param olderThanInSeconds
     *         Everything older than this value is ready for deletion
     *
     * @return amount of Sync Status entries being deleted.
     */
    @Override
    public int cleanup(final long olderThanInSeconds) {
        return ao.executeInTransaction(() -> {
            // Seconds are turned into milliseconds; for example 86,400 gives a cutoff 86,400,000
            // ms before now. Only DONE, DEAD or CANCELLED rows qualify, so NEW, RUNNING and
            // CANCELLING rows stay however old they are.
            final long olderThan = new Date().getTime() - (olderThanInSeconds * 1000);
            final AoSyncStatus[] statusToDelete = ao.find(AoSyncStatus.class,
                    "LAST_MODIFIED_TIME < ? AND (STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ",
                    olderThan);

            if (statusToDelete.length == 0) {
                return 0;
            }

            List<Integer> foreignKeysToDelete = Arrays.stream(statusToDelete)
                    .map(AoSyncStatus::getID)
                    .collect(Collectors.toList());

            // All chunks run inside this one outer transaction.
            return cleanupTablesInChunks(foreignKeysToDelete);

        });
    }

    /**
     * completely deletes given status (and status messages connected to it) of AoSyncStatus where the
     * connector is not listed anymore.
     *
     * @return amount of Sync Status entries being deleted.
     */
    @Override
    public int cleanupForDeletedConnectors() {
        return ao.executeInTransaction(() -> {
            List<AoSyncStatus> statusToDelete = getSyncStatusOfDeletedConnectors();

            if (statusToDelete.isEmpty()) {
                return 0;
            }

            List<Integer> foreignKeysToDelete = statusToDelete
                    .stream()
                    .map(AoSyncStatus::getID)
                    .collect(Collectors.toList());

            return cleanupTablesInChunks(foreignKeysToDelete);

        });
    }

    @Override
    @Nonnull
    public List<AoSyncStatus> getSyncStatusOfDeletedConnectors() {
        // find all entries in AoSyncStatus where the connector uid is not existing.
        // we first build a list of all connector uuids
        return ao.executeInTransaction(() -> {
            // The unique ids of the connectors the service currently lists; a status whose
            // CONN_UID is absent from this list is treated as orphaned.
            final List<String> existingConnectorUuids = connectorService.getConnectors()
                    .stream()
                    .map(c -> c.getConnector().getUniqueId())
                    .collect(Collectors.toList());

            AoSyncStatus[] statusToDelete;
            // With no connectors every status row is orphaned; this branch also avoids building an
            // empty NOT IN () clause.
            if (existingConnectorUuids.isEmpty()) {
                statusToDelete = ao.find(AoSyncStatus.class);
            } else {
                statusToDelete = ao.find(
                        AoSyncStatus.class,
                        Query.select().where(buildWhereClauseForDeletedConnectors(existingConnectorUuids),
                                existingConnectorUuids.toArray())
                );
            }

            return Arrays.asList(statusToDelete);
        });
    }

    @Nonnull
    private String buildWhereClauseForDeletedConnectors(List<String> existingConnectorUuids) {
        // One placeholder per existing uid; for example two uids give "CONN_UID NOT IN (?,?)".
        return "CONN_UID NOT IN (" +
                existingConnectorUuids.stream()
                        .map(s -> "?")
                        .collect(Collectors.joining(",")) +
                ")";
    }

    /**
     * Deletes the given sync status ids together with their dependent rows, in chunks of
     * MAX_AMOUNT_IDS_TO_DELETE ids per statement.
     *
     * @param foreignKeysToDelete
     *         foreign Keys which should be deleted from the tables in the right order.
     *
     * @return amount of Sync Status entries being deleted.
     */
    private int cleanupTablesInChunks(@Nonnull List<Integer> foreignKeysToDelete) {
        int count = 0;
        for (int i = 0; i < foreignKeysToDelete.size(); i+=MAX_AMOUNT_IDS_TO_DELETE) {
            // The last chunk is shortened to what is left; subList gives a view of the caller's
            // list, not a copy.
            int end = Math.min(i+MAX_AMOUNT_IDS_TO_DELETE, foreignKeysToDelete.size());
            List<Integer> toDelete = foreignKeysToDelete.subList(i, end);
            count += cleanupTablesInRightOrder(toDelete);
        }
        return count;
    }

    // referencing rows are deleted before the sync status rows themselves
    private int cleanupTablesInRightOrder(@Nonnull List<Integer> idsToDelete) {
        // Message rows link through AO_SYNC_STATUS_ID, while user results and attributes use
        // SYNC_STATUS_ID. Status rows are deleted last so no rows still point to them, and only
        // the status row count is returned.
        ao.deleteWithSQL(AoSyncStatusMessage.class, buildWhereClauseForForeignKeys("AO_SYNC_STATUS_ID", idsToDelete), idsToDelete.toArray());
        ao.deleteWithSQL(AoSyncUserResult.class, buildWhereClauseForForeignKeys(SYNC_STATUS_ID, idsToDelete), idsToDelete.toArray());
        ao.deleteWithSQL(AoSyncStatusAttributes.class, buildWhereClauseForForeignKeys(SYNC_STATUS_ID, idsToDelete), idsToDelete.toArray());

        return ao.deleteWithSQL(AoSyncStatus.class, buildWhereClauseForForeignKeys("ID", idsToDelete), idsToDelete.toArray());
    }

    @Nonnull
    private static String buildWhereClauseForForeignKeys(@Nonnull String columnName,
                                                         @Nonnull List<Integer> foreignKeysToDelete) {
        // Differentiation between a single item or more than one in the list
        final String expressionPrefix;
        // IN (?,?,?)
        if (foreignKeysToDelete.size() == 1) {
            expressionPrefix = "= ?";
        } else {
            String questionMarks = "(" +
                    foreignKeysToDelete.stream()
                            .map(f -> "?")
                            .collect(Collectors.joining(",")) +
                    ")";
            expressionPrefix = "in " + questionMarks;
        }

        return columnName + " " + expressionPrefix;
    }


    /**
     * Completely deletes the oldest status entries (and data connected to them) of the given connector,
     * so that only the given number of results is kept.
     *
     * @param connectorUID
     *         the Connector UID to filter the result for
     * @param resultsToKeep
     *         the number of results which should be kept for each connector
     *
     * @return amount of Sync Status entries being deleted.
     */
    @Override
    public int cleanup(@Nonnull final String connectorUID, final int resultsToKeep) {
        return ao.executeInTransaction(() -> {

            final AoSyncStatus[] statusForConnector = ao.find(AoSyncStatus.class,
                    Query.select().where(WHERE_CONN_UID, connectorUID)
                            .order("ID ASC")
            );

            // Rows are in ascending ID order, so the first toBeDeleted ids are the lowest; for
            // example 12 rows with 10 to keep delete the two lowest ids, and a value of 0 deletes
            // them all.
            if (statusForConnector.length > resultsToKeep) {
                int toBeDeleted = statusForConnector.length - resultsToKeep;
                logger.debug("Deleting {} old results for Connector {}", toBeDeleted, connectorUID);
                List<Integer> foreignKeysToDelete = Arrays.stream(statusForConnector).map(AoSyncStatus::getID).collect(Collectors.toList())
                .subList(0,toBeDeleted);
                return cleanupTablesInChunks(foreignKeysToDelete);
            } else {
                logger.debug("No old results to delete for Connector {}", connectorUID);
            }

            return 0;
        });
    }

    private void delete(AoSyncStatus aoSyncStatus) {
        ao.executeInTransaction(() -> {

            // Messages are deleted one at a time through the entity relation; user results and
            // attributes are removed by SQL before the status row.
            for (AoSyncStatusMessage msg : aoSyncStatus.getAoSyncStatusMessages()) {
                ao.delete(msg);
            }

            ao.deleteWithSQL(AoSyncUserResult.class, SYNC_STATUS_ID + " = ?", aoSyncStatus.getID());
            ao.deleteWithSQL(AoSyncStatusAttributes.class, SYNC_STATUS_ID + " = ?", aoSyncStatus.getID());

            ao.delete(aoSyncStatus);
            return null;
        });
    }

    /**
     * Deletes finished entries older than the given seconds from the legacy tables LegacyAoSyncStatus,
     * LegacyAoSyncStatusMessage and AoAtlasUserResult.
     *
     * @return the amount of deleted status instances.
     */
    @Override
    public int cleanupLegacy(final long olderThanInSeconds) {
        return ao.executeInTransaction(() -> {
            // Same cutoff rule and finished-status filter as cleanup, applied to the legacy status
            // table.
            final long olderThan = new Date().getTime() - (olderThanInSeconds * 1000);
            final LegacyAoSyncStatus[] statusToDelete = ao.find(LegacyAoSyncStatus.class,
                    "LAST_MODIFIED_TIME < ? AND (STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ",
                    olderThan);
            int count = 0;
            for (LegacyAoSyncStatus status : statusToDelete) {
                // Each legacy row is removed in a nested transaction, so the count equals the
                // number of rows found.
                deleteLegacy(status);
                count++;
            }
            return count;
        });
    }

    private void deleteLegacy(LegacyAoSyncStatus legacyAoSyncStatus) {
        ao.executeInTransaction(() -> {

            for (LegacyAoSyncStatusMessage msg : legacyAoSyncStatus.getAoSyncStatusMessages()) {
                ao.delete(msg);
            }

            // Legacy user results use the same SYNC_STATUS_ID column; no attributes table is
            // cleared for legacy entries.
            ao.deleteWithSQL(AoAtlasUserResult.class, SYNC_STATUS_ID + " = ?", legacyAoSyncStatus.getID());

            ao.delete(legacyAoSyncStatus);
            return null;
        });
    }

    @Override
    public int countSyncUserResults() {
        // Counts every user result row across all statuses, with no filter.
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class));
    }

    @Override
    public int countLegacySyncStatus() {
        // Counts every row in the legacy status table, finished or not.
        return ao.executeInTransaction(() -> ao.count(LegacyAoSyncStatus.class));
    }

}
