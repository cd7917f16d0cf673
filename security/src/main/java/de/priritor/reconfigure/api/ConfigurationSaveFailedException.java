/*
 * Failure to save a configuration; the sole constructor wraps a cause.
 */
package de.priritor.reconfigure.api;

public class ConfigurationSaveFailedException extends ConfigurationFailedException {

    public ConfigurationSaveFailedException(final Throwable cause) {
        super(cause);
    }
}
