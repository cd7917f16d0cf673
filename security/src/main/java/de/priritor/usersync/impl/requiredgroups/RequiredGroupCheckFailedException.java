/*
 * Unchecked exception for a failed required-group check, built from a plain message or by wrapping
 * a cause.
 */
package de.priritor.usersync.impl.requiredgroups;

public class RequiredGroupCheckFailedException extends RuntimeException {

    public RequiredGroupCheckFailedException(final String message) {
        super(message);
    }

    public RequiredGroupCheckFailedException(final Exception cause) {
        super(cause.getMessage(), cause);
    }
}
