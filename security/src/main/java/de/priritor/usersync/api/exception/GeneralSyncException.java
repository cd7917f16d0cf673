/*
 * Checked exception that fails a whole sync rather than one user, with an optional cause.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nullable;

public class GeneralSyncException extends Exception {

    public GeneralSyncException(final String message) {
        super(message);
    }

    public GeneralSyncException(final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
