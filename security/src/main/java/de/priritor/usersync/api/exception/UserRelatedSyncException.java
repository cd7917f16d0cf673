package de.priritor.usersync.api.exception;

/**
 * A problem with one user of a sync; the sync goes on with the next user.
 */
public class UserRelatedSyncException extends Exception {

    /**
     * AzureConnector catches this per user and reports it as a partial failure.
     */
    public UserRelatedSyncException(final String message) {
        super(message);
    }
}
