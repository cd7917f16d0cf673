/*
 * Checked exception for a failed request, carrying a message and an optional, possibly null cause.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nullable;

public class RequestFailedException extends Exception {

    public RequestFailedException(final String message) {
        super(message);
    }

    public RequestFailedException(final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
