/*
 * Checked exception for a failed configuration that keeps its underlying cause.
 */
package de.priritor.usersync.external.api.exception;

public class ConfigurationFailedException extends Exception {

    public ConfigurationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
