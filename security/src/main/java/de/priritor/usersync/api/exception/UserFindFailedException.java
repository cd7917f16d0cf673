package de.priritor.usersync.api.exception;

/**
 * The user of a sync could not be looked up in the directory; the sync stops.
 */
public class UserFindFailedException extends Exception {

    /**
     * There is no cause constructor, so all details must go into the message.
     */
    public UserFindFailedException(final String message) {
        super(message);
    }
}
