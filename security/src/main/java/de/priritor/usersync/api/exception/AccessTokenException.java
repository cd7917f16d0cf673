/*
 * Checked exception for failing to fetch or validate an access token, with an optional cause.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nullable;

public class AccessTokenException extends Exception {

    public AccessTokenException(final String message) {
        super(message);
    }

    public AccessTokenException(final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
