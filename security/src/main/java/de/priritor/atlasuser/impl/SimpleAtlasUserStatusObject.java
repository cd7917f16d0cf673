/*
 * Collects the outcome of a bulk user operation: each AtlasUserResult given to add is stored and
 * counted under its operation, filtered items are only counted, and a caller can request
 * cancellation that the running operation reads through isCancelled. Only the cancelled flag is
 * volatile, so a cancel from another thread is seen by the polling thread.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class SimpleAtlasUserStatusObject implements AtlasUserStatusObject {
    private volatile boolean cancelled = false;
    private String message = null;
    private int added = 0;
    private int deleted = 0;
    private int updated = 0;
    private int notModified = 0;
    private int failed = 0;
    private int filtered = 0;
    /**
     * Holds every result given to add, in order; getResultList returns this list itself.
     */
    private final List<AtlasUserResult> resultList = new ArrayList<>();

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Nullable
    @Override
    public String getStatusMessage() {
        return message;
    }

    @Override
    public void setStatusMessage(@Nullable String message) {
        this.message = message;
    }

    @Override
    public int getAddedCount() {
        return added;
    }

    @Override
    public int getUpdatedCount() {
        return updated;
    }

    @Override
    public int getDeletedCount() {
        return deleted;
    }

    @Override
    public int getNotModifiedCount() {
        return notModified;
    }

    @Override
    public int getFailedCount() {
        return failed;
    }

    /**
     * Filtered items are only counted; they are not in resultList and do not change
     * getResultCount.
     */
    @Override
    public void addFiltered() {
        ++filtered;
    }

    @Override
    public int getFilteredCount() {
        return filtered;
    }

    /**
     * Any operation value outside the five cases is stored without raising a counter.
     */
    @Override
    public void add(AtlasUserResult result) {
        resultList.add(result);
        switch (result.getOperation()) {
            case FAILED:
                failed++;
                break;
            case ADDED:
                added++;
                break;
            case NOT_MODIFIED:
                notModified++;
                break;
            case DELETED:
                deleted++;
                break;
            case UPDATED:
                updated++;
                break;
            default:
        }
    }

    @Override
    public int getResultCount() {
        return resultList.size();
    }

    public List<AtlasUserResult> getResultList() {
        return resultList;
    }
}
