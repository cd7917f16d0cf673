/*
 * Presents one persisted sync status row, keyed by id, as a SyncStatus by reading and writing
 * Active Objects entities on each call instead of caching them. The simulate and scheduled flags
 * are the exception: they are read once in the constructor and kept in fields. Mutators load the
 * row through getAoSyncStatus inside a transaction, change it, stamp the last-modified time and
 * save; messages live in a separate child entity linked to the row. Per-user results update the
 * counters, mark the run PARTIALLY_FAILED on failure and are also stored in a result repository.
 * isCancelled also sends a heartbeat, so polling for cancellation doubles as a liveness signal.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.SyncUserResultRepository;
import de.priritor.usersync.heartbeat.HeartbeatSender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class SyncStatusAoProxy implements SyncStatus {

    private static final Logger logger = LoggerFactory.getLogger(SyncStatusAoProxy.class);

    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

    private final ActiveObjects ao;
    private final SyncUserResultRepository syncUserResultRepository;

    private final HeartbeatSender heartbeatSender;

    /**
     * Primary key of the AoSyncStatus row; every read and write looks the row up again by this id.
     */
    private final int id;

    /**
     * Set once by loadFinalAttributes; later changes to the stored attributes are not seen by this
     * instance.
     */
    private boolean simulate;
    private boolean scheduled;


    SyncStatusAoProxy(@Nonnull final ActiveObjects ao, @Nonnull final SyncUserResultRepository syncUserResultRepository,
                      final int id, @Nonnull final HeartbeatSender heartbeatSender) {
        this.ao = ao;
        this.syncUserResultRepository = syncUserResultRepository;
        this.heartbeatSender = heartbeatSender;
        this.id = id;
        loadFinalAttributes();
    }

    /**
     * Reads a separate AoSyncStatusAttributes entity under the same id; if none exists, both flags
     * default to false instead of failing.
     */
    private void loadFinalAttributes() {
        this.ao.executeInTransaction(() -> {
            final AoSyncStatusAttributes attr = ao.get(AoSyncStatusAttributes.class, id);
            if (attr == null) {
                this.simulate = false;
                this.scheduled = false;
            } else {
                this.simulate = attr.isSimulate();
                this.scheduled = attr.isScheduled();
            }
            return null;
        });
    }

    @Override
    public boolean isActive() {
        // Each getStatus call reads the row again, so this can take up to three reads; NEW,
        // RUNNING and CANCELLING count as active, while statuses such as LISTENING, CANCELLED or
        // DEAD do not.
        return (getStatus() == Status.NEW || getStatus() == Status.RUNNING || getStatus() == Status.CANCELLING);
    }

    @Override
    public void setStatus(final Task.Status status) {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setStatus(status.toString());
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public SyncStatus.Result getSyncStatusResult() {
        // valueOf throws IllegalArgumentException if the stored string matches no constant and
        // NullPointerException if it is null.
        return SyncStatus.Result.valueOf(getAoSyncStatus().getResult());
    }

    @Override
    public Task.Status getStatus() {
        return Task.Status.valueOf(getAoSyncStatus().getStatus());
    }

    @Override
    public String getStatusMessage() {
        return getAoSyncStatus().getStatusMsg();
    }

    @Override
    public void setStatusMessage(final String msg) {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setStatusMsg(msg);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public void setSyncStatusResult(final SyncStatus.Result result) {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setResult(result.toString());
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Set result in {} to {}", aoSyncStatus.getID(), result);
            return null;
        });
    }

    @Override
    public String getClusterNode() {
        return getAoSyncStatus().getClusterNode();
    }

    @Override
    public List<String> getMessages() {
        return ao.executeInTransaction(() -> {
            // Selects messages by the foreign key column and orders them by id ascending, so they
            // come back in the order of their ids.
            final Query msgQuery = Query.select().where("AO_SYNC_STATUS_ID = ?", id).order("ID ASC");

            final AoSyncStatusMessage[] aoSyncStatusMessages =
                    ao.find(AoSyncStatusMessage.class, msgQuery);
            final List<String> msg = new ArrayList<>();
            for (final AoSyncStatusMessage aoSyncStatusMessage : aoSyncStatusMessages) {
                msg.add(aoSyncStatusMessage.getMessage());
            }
            return msg;
        });
    }

    @Override
    public void addMessage(@Nonnull final String message) {
        // Null or empty messages are dropped with only a debug log, so callers can pass optional
        // text without checking it first.
        if (StringUtil.isNullOrEmpty(message)) {
            logger.debug("Tried to add a null or empty message to the sync status messages.");
            return;
        }
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            // The text is set at creation via DBParam; the link to the status row is set
            // afterwards and saved, and the parent's last-modified time is bumped.
            final AoSyncStatusMessage msg =
                    ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", message));
            msg.setAoSyncStatus(aoSyncStatus);
            msg.save();
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Added message {} to {}", message, aoSyncStatus.getID());
            return null;
        });
    }

    @Override
    public void clearStatusMessage() {
        // Stores an empty string, not null, as the cleared message.
        setStatusMessage("");
    }


    @Override
    public String getConnectorUID() {
        return getAoSyncStatus().getConnUID();
    }

    @Override
    public int getId() {
        // Reads the id from the loaded row, so this throws NotFoundException when the row is gone,
        // unlike the id field itself.
        return getAoSyncStatus().getID();
    }

    @Override
    public String getCreated() {
        return dateFormat.format(new Date(getAoSyncStatus().getCreatedTime()));
    }

    @Override
    public long getCreatedTime() {
        return getAoSyncStatus().getCreatedTime();
    }

    @Override
    public String getLastModified() {
        return dateFormat.format(new Date(getAoSyncStatus().getLastModifiedTime()));
    }

    /**
     * Returns whole seconds with truncation: created at 10000 and last modified at 72500 gives
     * 62500 / 1000 = 62; while LISTENING it measures up to the current time instead.
     */
    @Override
    public long getDuration() {
        final AoSyncStatus aoSyncStatus = getAoSyncStatus();
        if (getStatus() == Status.LISTENING) {
            return (new Date().getTime() - aoSyncStatus.getCreatedTime()) / 1000;
        } else {
            return (aoSyncStatus.getLastModifiedTime() - aoSyncStatus.getCreatedTime()) / 1000;
        }
    }

    @Override
    public int getAddedCount() {
        return getAoSyncStatus().getAdded();
    }

    @Override
    public int getUpdatedCount() {
        return getAoSyncStatus().getUpdated();
    }

    @Override
    public int getDeletedCount() {
        return getAoSyncStatus().getDeleted();
    }

    @Override
    public int getNotModifiedCount() {
        return getAoSyncStatus().getNotModified();
    }

    @Override
    public int getFailedCount() {
        return getAoSyncStatus().getFailed();
    }

    @Override
    public boolean isSimulate() {
        return simulate;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Increments the same counter as the FILTERED branch of add, but stores no per-user result.
     */
    @Override
    public void addFiltered() {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setFiltered(aoSyncStatus.getFiltered() + 1);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public int getFilteredCount() {
        return getAoSyncStatus().getFiltered();
    }

    @Override
    public String getResultFilePath() {
        return getAoSyncStatus().getResultFilePath();
    }

    @Override
    public void setResultFilePath(final String resultFilePath) {
        logger.info("setResultFilePath is not supported yet");
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setResultFilePath(resultFilePath);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Set resultFilePath in {} to {}", aoSyncStatus.getID(), resultFilePath);
            return null;
        });

    }

    @Override
    public void add(final AtlasUserResult atlasUserResult) {
        // Wraps the directory result, with null as the first argument, into a SyncUserResult so
        // both overloads share one counting path.
        add(SyncUserResult.create(null, atlasUserResult));
    }

    @Override
    public void add(final SyncUserResult result) {
        // Counter update, failure marking, message copying and repository storage all happen
        // inside one transaction.
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setLastModifiedTime(System.currentTimeMillis());
            // For a successful result the operation picks exactly one counter, e.g. UPDATED raises
            // updated from 4 to 5; a FAILED operation still counts as failed and marks the run
            // PARTIALLY_FAILED, and an operation outside these cases changes no counter.
            if (result.isSuccess()) {
                switch (result.getOperation()) {
                    case ADDED:
                        aoSyncStatus.setAdded(aoSyncStatus.getAdded() + 1);
                        break;
                    case NOT_MODIFIED:
                        aoSyncStatus.setNotModified(aoSyncStatus.getNotModified() + 1);
                        break;
                    case DELETED:
                        aoSyncStatus.setDeleted(aoSyncStatus.getDeleted() + 1);
                        break;
                    case UPDATED:
                        aoSyncStatus.setUpdated(aoSyncStatus.getUpdated() + 1);
                        break;
                    case FILTERED:
                        aoSyncStatus.setFiltered(aoSyncStatus.getFiltered() + 1);
                        break;
                    case FAILED:
                        aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
                        aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());
                        break;
                }
            } else {
                // An unsuccessful result is always counted as failed whatever its operation, and
                // any messages on its directory result are copied into the status through
                // addMessage, which skips empty ones.
                aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
                aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());
                final AtlasUserResult atlasUserResult = result.getAtlasUserResult();
                if (atlasUserResult != null && atlasUserResult.getMessages().isPresent()) {
                    for (final String message : atlasUserResult.getMessages().get()) {
                        addMessage(message);
                    }
                }
            }
            // The per-user result is stored under the row id before the row itself is saved.
            syncUserResultRepository.storeSyncUserResult(result, aoSyncStatus.getID());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public int getResultCount() {
        // Counts the stored per-user results in the repository rather than summing the counters on
        // the row.
        return syncUserResultRepository.countUserSyncResults(getAoSyncStatus().getID());
    }


    @Override
    public void cancel() {
        // Only RUNNING moves to CANCELLING; NEW or finished statuses are left unchanged here.
        if (getStatus() == Status.RUNNING) {
            setStatus(Status.CANCELLING);
        }
    }

    @Override
    public boolean isCancelled() {
        // The heartbeat is sent before the status is read, so a sync that keeps polling for
        // cancellation keeps reporting itself alive.
        sendHeartbeat();
        return (getStatus() == Status.CANCELLING || getStatus() == Status.CANCELLED);
    }

    /**
     * Loads the row in its own transaction on every call and throws NotFoundException if it has
     * been deleted, so getters and mutators fail the same way on a missing row.
     */
    private AoSyncStatus getAoSyncStatus() {
        return ao.executeInTransaction(() -> {
            final AoSyncStatus syncStatus = ao.get(AoSyncStatus.class, id);
            if (syncStatus != null) {
                return syncStatus;
            }
            throw new NotFoundException(id);
        });
    }

    @Override
    public void sendHeartbeat() {
        heartbeatSender.sendHeartbeat(this);
    }

    /**
     * Unchecked, so it can leave the transaction lambdas and the interface methods without being
     * declared.
     */
    public static class NotFoundException extends RuntimeException {

        public NotFoundException(final int id) {
            super("No SyncStatus found under id " + id);
        }

    }
}
