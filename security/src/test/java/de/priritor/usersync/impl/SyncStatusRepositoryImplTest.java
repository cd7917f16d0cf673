/*
 * Tests SyncStatusRepositoryImpl over a fresh in-memory HSQLDB database for each test instance,
 * migrated with both the current and the legacy status tables. Its static helpers
 * migratedActiveObjects and repository are also used by SyncStatusFacadeImplTest to build a status
 * the same way. The tests create statuses per connector id, write messages and user results
 * through those statuses, and then check reads, counts and paging. They also check deletion
 * together with a status's rows and result file, the cleanup rules, and how plugin-enable events
 * and SyncStatusCheck mark running syncs DEAD. The test shares the EventPublisher and
 * HeartbeatReceiver with the repository, so events published and heartbeats sent here reach the
 * code under test.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;

import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl;
import de.priritor.usersync.builtin.azure.AzureConnectorFactory;
import de.priritor.usersync.heartbeat.HeartbeatReceiver;
import de.priritor.usersync.heartbeat.HeartbeatSender;
import de.priritor.usersync.impl.legacy.AoAtlasUserResult;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatus;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatusMessage;
import de.priritor.usersync.util.UserSyncPluginProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncStatusRepositoryImplTest {

    private final ActiveObjects ao = migratedActiveObjects();
    private final HeartbeatReceiver heartbeatReceiver = new HeartbeatReceiver();
    private final EventPublisher eventPublisher = new EventPublisher();
    /**
     * Knows only the Azure factory. The deleted-connectors test relies on it to save an Azure
     * configuration.
     */
    private final ConnectorService connectorService = new ConnectorService(new PluginSettingsFactory(),
            new ApplicationProperties("jira", "Jira", "9.12.0", "http://localhost:2990/jira"), null, null,
            List.of(new AzureConnectorFactory()));
    private final SyncStatusRepositoryImpl repository = repository(ao, eventPublisher, connectorService, heartbeatReceiver);

    static ActiveObjects migratedActiveObjects() {
        // The random UUID in the JDBC URL gives every call its own in-memory database, so no two
        // tests share rows.
        final ActiveObjects ao = new ActiveObjects("jdbc:hsqldb:mem:syncstatus-" + UUID.randomUUID());
        // The legacy tables are migrated too, because the legacy cleanup test writes into them
        // directly.
        ao.migrate(AoSyncStatus.class, AoSyncStatusMessage.class, AoSyncStatusAttributes.class, AoSyncUserResult.class,
                LegacyAoSyncStatus.class, LegacyAoSyncStatusMessage.class, AoAtlasUserResult.class);
        return ao;
    }

    static SyncStatusRepositoryImpl repository(final ActiveObjects ao, final EventPublisher eventPublisher,
                                               final ConnectorService connectorService, final HeartbeatReceiver heartbeatReceiver) {
        // User results go through a SyncUserResultRepositoryImpl on the same ActiveObjects, so
        // they sit in the same database as the statuses. Heartbeats go through a sender wired to
        // the given receiver.
        return new SyncStatusRepositoryImpl(ao, eventPublisher, new SyncUserResultRepositoryImpl(ao), new ClusterNodeInformation(),
                connectorService, new HeartbeatSender(heartbeatReceiver));
    }

    private static SyncUserResult result(final AtlasUserResult.Operation operation) {
        // Builds a result for one user with only the operation set; the first argument to create
        // is null.
        return SyncUserResult.create(null, AtlasUserResult.builder(AtlasUserReference.byUsername("jdoe", 1)).operation(operation).build());
    }

    private static List<Integer> ids(final List<? extends SyncStatus> statuses) {
        return statuses.stream().map(SyncStatus::getId).collect(Collectors.toList());
    }

    @Test
    void statusesOfTwoConnectorsAreStoredAndReadBack() {
        // Argument order is connector id, simulate, scheduled, as the assertions below show: the
        // first status is simulated and the second is scheduled.
        final SyncStatus first = repository.create("c1", true, false);
        final SyncStatus second = repository.create("c1", false, true);
        repository.create("c2", false, false);
        second.setStatus(Task.Status.RUNNING);
        second.addMessage("Fetching users");
        second.add(result(AtlasUserResult.Operation.ADDED));
        second.add(result(AtlasUserResult.Operation.UPDATED));
        // A result with only a message and no user result counts as failed.
        second.add(SyncUserResult.create("User without id", null));
        // addFiltered counts a filtered user without storing a result, which is why three results
        // are stored and not four.
        second.addFiltered();

        final SyncStatus read = repository.get(second.getId()).orElseThrow();
        assertEquals(Task.Status.RUNNING, read.getStatus());
        assertTrue(read.isScheduled());
        assertFalse(read.isSimulate());
        assertTrue(repository.get(first.getId()).orElseThrow().isSimulate());
        assertEquals(List.of("Fetching users"), read.getMessages());
        // Worked count: one added, one updated, one failed and one filtered, with three results
        // stored.
        assertEquals(List.of(1, 1, 1, 1, 3), List.of(read.getAddedCount(), read.getUpdatedCount(), read.getFailedCount(),
                read.getFilteredCount(), read.getResultCount()));
        // A single failed result makes the overall outcome PARTIALLY_FAILED.
        assertEquals(SyncStatus.Result.PARTIALLY_FAILED, read.getSyncStatusResult());
        // Results are stored as JSON; the first stored row decodes back to ADDED.
        assertEquals(AtlasUserResult.Operation.ADDED, JSONUtil.fromJson(ao.find(AoSyncUserResult.class)[0].getResultJson(),
                SyncUserResult.class).getOperation());

        // c1 counts as running because its second status is RUNNING, while c2 only has a NEW
        // status.
        assertTrue(repository.isRunning("c1"));
        assertFalse(repository.isRunning("c2"));
        assertTrue(repository.get(4711).isEmpty());
        // getLast returns the newest status of the connector, and null, rather than an empty
        // Optional, when the connector has none.
        assertEquals(second.getId(), repository.getLast("c1").getId());
        assertNull(repository.getLast("c3"));
        assertEquals(3, repository.getAll().size());
        assertEquals(3, repository.getRunningOrNew().size());
        // Newest first: offset 0 with limit 1 gives the second status, and offset 1 with -1 gives
        // the remaining first status.
        assertEquals(List.of(second.getId()), ids(repository.getAllForConnector("c1", 0, 1)));
        assertEquals(List.of(first.getId()), ids(repository.getAllForConnector("c1", 1, -1)));
        assertEquals(2, repository.countForConnector("c1"));
        assertEquals(3, repository.countSyncUserResults());
    }

    @Test
    void deleteRemovesStatusWithItsRowsAndResultFile(@TempDir final Path dir) throws Exception {
        final SyncStatus status = repository.create("c1", false, false);
        final SyncStatus kept = repository.create("c1", false, false);
        status.addMessage("Fetching users");
        status.add(result(AtlasUserResult.Operation.ADDED));
        kept.add(result(AtlasUserResult.Operation.ADDED));
        // The result file lives in a JUnit temporary directory, so the test can check that delete
        // removes it.
        final Path resultFile = Files.writeString(dir.resolve("result.json"), "[]");
        status.setResultFilePath(resultFile.toString());
        final int id = status.getId();

        // delete returns true for an existing status and removes its result file together with its
        // rows.
        assertTrue(repository.delete(id));
        assertFalse(Files.exists(resultFile));
        assertEquals(List.of(kept.getId()), ids(repository.getAll()));
        // No messages, one attributes row and one result remain, all belonging to the kept status.
        assertEquals(List.of(0, 1, 1), List.of(ao.count(AoSyncStatusMessage.class), ao.count(AoSyncStatusAttributes.class),
                repository.countSyncUserResults()));
        // Deleting the same id a second time returns false.
        assertFalse(repository.delete(id));
    }

    @Test
    void cleanupByAgeRemovesFinishedStatusOnly() throws Exception {
        final SyncStatus done = repository.create("c1", false, false);
        done.addMessage("Fetching users");
        done.add(result(AtlasUserResult.Operation.ADDED));
        done.setStatus(Task.Status.DONE);
        final SyncStatus running = repository.create("c1", false, false);
        running.setStatus(Task.Status.RUNNING);
        // The short sleep makes the finished status older than the cutoff that cleanup with age 0
        // computes.
        Thread.sleep(5);

        // A large maximum age keeps everything. Age 0 removes the DONE status with its message and
        // result, but never the RUNNING one.
        assertEquals(0, repository.cleanup(3600));
        assertEquals(1, repository.cleanup(0));
        assertEquals(List.of(running.getId()), ids(repository.getAll()));
        assertEquals(List.of(0, 0), List.of(ao.count(AoSyncStatusMessage.class), repository.countSyncUserResults()));
    }

    @Test
    void cleanupKeepsTheNewestOfAConnector() {
        repository.create("c1", false, false);
        repository.create("c1", false, false);
        final SyncStatus newest = repository.create("c1", false, false);
        repository.create("c2", false, false);

        // Keeping one of c1's three statuses deletes two, the newest survives, and c2's single
        // status is already within the limit.
        assertEquals(2, repository.cleanup("c1", 1));
        assertEquals(List.of(newest.getId()), ids(repository.getAllForConnector("c1", 0, -1)));
        assertEquals(0, repository.cleanup("c2", 1));
    }

    @Test
    void cleanupRemovesStatusOfDeletedConnectors() throws Exception {
        final AzureConnectorConfigurationImpl configuration = new AzureConnectorConfigurationImpl();
        // The new configuration's unique id is not saved yet, so at first both statuses count as
        // belonging to deleted connectors.
        repository.create(configuration.getUniqueId(), false, false);
        final SyncStatus gone = repository.create("deleted-connector", false, false);
        assertEquals(2, repository.getSyncStatusOfDeletedConnectors().size());

        // Once the configuration is saved, only the status of the unknown connector id stays in
        // the list, and cleanup deletes only that status.
        connectorService.saveConnector(configuration);
        assertEquals(List.of(gone.getId()), repository.getSyncStatusOfDeletedConnectors().stream()
                .map(AoSyncStatus::getID).collect(Collectors.toList()));
        assertEquals(1, repository.cleanupForDeletedConnectors());
        assertEquals(1, repository.getAll().size());
    }

    @Test
    void cleanupLegacyRemovesOldFinishedStatusWithItsRows() {
        // Legacy rows are created directly through ActiveObjects; a LAST_MODIFIED_TIME of 1 makes
        // this status very old.
        final LegacyAoSyncStatus old = ao.create(LegacyAoSyncStatus.class, new DBParam("STATUS", "DONE"), new DBParam("LAST_MODIFIED_TIME", 1L));
        final LegacyAoSyncStatusMessage message = ao.create(LegacyAoSyncStatusMessage.class, new DBParam("MESSAGE", "done"));
        // Linking a message and a result row to the old status means cleanup has to remove them
        // along with it.
        message.setAoSyncStatus(old);
        message.save();
        ao.create(AoAtlasUserResult.class, new DBParam("SYNC_STATUS_ID", old.getID()));
        // This status is old but still RUNNING, and the next one is recent and DONE, so cleanup
        // must keep both.
        ao.create(LegacyAoSyncStatus.class, new DBParam("STATUS", "RUNNING"), new DBParam("LAST_MODIFIED_TIME", 1L));
        ao.create(LegacyAoSyncStatus.class, new DBParam("STATUS", "DONE"), new DBParam("LAST_MODIFIED_TIME", System.currentTimeMillis()));

        // Only the old finished status goes, leaving two legacy statuses and no message or result
        // rows.
        assertEquals(1, repository.cleanupLegacy(60));
        assertEquals(2, repository.countLegacySyncStatus());
        assertEquals(List.of(0, 0), List.of(ao.count(LegacyAoSyncStatusMessage.class), ao.count(AoAtlasUserResult.class)));
    }

    @Test
    void pluginEnabledMarksRunningSyncsOfThisAndOfGoneNodesDead() {
        final SyncStatus here = repository.create("c1", false, false);
        here.setStatus(Task.Status.RUNNING);
        // The extra argument creates this status for the node id gone-node rather than for this
        // node.
        final SyncStatus onGoneNode = repository.create("c1", false, false, "gone-node");
        final SyncStatus done = repository.create("c1", false, false);
        done.setStatus(Task.Status.DONE);

        // An enable event for another plugin key leaves running syncs untouched.
        eventPublisher.publish(new PluginEnabledEvent(() -> "other.plugin"));
        assertEquals(Task.Status.RUNNING, here.getStatus());

        // The event carrying this plugin's own key marks the running sync on this node and the one
        // on the gone node DEAD, while the finished status keeps DONE.
        eventPublisher.publish(new PluginEnabledEvent(() -> UserSyncPluginProperties.get("pluginkey")));
        assertEquals(List.of(Task.Status.DEAD, Task.Status.DEAD, Task.Status.DONE),
                List.of(here.getStatus(), onGoneNode.getStatus(), done.getStatus()));
    }

    @Test
    void syncStatusCheckMarksRunningSyncsWithoutHeartbeatDead() {
        final SyncStatusCheck check = new SyncStatusCheck(repository, heartbeatReceiver, new SchedulerService());
        final SyncStatus silent = repository.create("c1", false, false);
        final SyncStatus beating = repository.create("c2", false, false);
        final SyncStatus justCreated = repository.create("c3", false, false);
        for (final SyncStatus status : List.of(silent, beating)) {
            status.setStatus(Task.Status.RUNNING);
            final AoSyncStatus entity = ao.get(AoSyncStatus.class, status.getId());
            // Creation is backdated by twice the maximum heartbeat age, so the check treats both
            // statuses as old enough to need a heartbeat.
            entity.setCreatedTime(System.currentTimeMillis() - 2 * SyncStatusCheck.MAX_HEARTBEAT_AGE);
            entity.save();
        }
        // Only one of the two running statuses sends a heartbeat.
        beating.sendHeartbeat();

        // The check marks the silent sync DEAD and adds a message, keeps the beating one RUNNING,
        // and leaves the NEW status as it is.
        check.checkForRunningSyncs();
        check.destroy();

        assertEquals(List.of(Task.Status.DEAD, Task.Status.RUNNING, Task.Status.NEW),
                List.of(silent.getStatus(), beating.getStatus(), justCreated.getStatus()));
        assertTrue(silent.getMessages().get(0).startsWith("Sync has not sent a heartbeat"));
    }
}
