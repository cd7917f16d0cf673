/*
 * Tracks one sync run of a connector as a task: its status and result, messages, the cluster node
 * that runs it, timing, the simulate and scheduled flags, the per-user results added during the
 * run, and heartbeats.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.commons.task.api.Task;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Status of one sync run of a connector.
 */
public interface SyncStatus extends Task, AtlasUserStatusObject {

    enum Result {
        PENDING,
        SUCCESS,
        FAILED,
        PARTIALLY_FAILED
    }

    boolean isActive();

    void setStatus(Task.Status status);

    Result getSyncStatusResult();

    void setSyncStatusResult(Result result);

    void clearStatusMessage();

    String getClusterNode();

    List<String> getMessages();

    void addMessage(@Nonnull String message);

    String getConnectorUID();

    int getId();

    String getCreated();

    long getCreatedTime();

    String getLastModified();

    /**
     * @return the duration of the sync in seconds
     */
    long getDuration();

    boolean isSimulate();

    boolean isScheduled();

    String getResultFilePath();

    void setResultFilePath(String resultFilePath);

    void add(SyncUserResult result);

    void sendHeartbeat();
}
