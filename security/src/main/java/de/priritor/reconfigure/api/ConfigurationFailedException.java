/*
 * Checked base for configuration failures; it only wraps a cause.
 */
package de.priritor.reconfigure.api;

public class ConfigurationFailedException extends Exception {

    public ConfigurationFailedException(final Throwable cause) {
        super(cause);
    }
}
