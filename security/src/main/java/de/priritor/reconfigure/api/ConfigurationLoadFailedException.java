/*
 * Failure to load a configuration; the sole constructor wraps a cause.
 */
package de.priritor.reconfigure.api;

public class ConfigurationLoadFailedException extends ConfigurationFailedException {

    public ConfigurationLoadFailedException(final Throwable cause) {
        super(cause);
    }
}
