package de.priritor.usersync.api.exception;

import de.priritor.commons.task.api.Task;

/**
 * Thrown inside a running sync when it has to stop; carries the status the sync ends with.
 */
public class SyncCanceledException extends RuntimeException {

    /**
     * Unchecked, so it can leave a running sync from any depth, including through callbacks that
     * declare no exceptions.
     */
    private final Task.Status status;

    public SyncCanceledException(final Task.Status status, final String message) {
        super(message);
        this.status = status;
    }

    public Task.Status getStatus() {
        return status;
    }
}
