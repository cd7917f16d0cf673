/*
 * Checked exception for a configuration that could not be loaded, optionally carrying the cause.
 */
package de.priritor.albauth.configloading;

public class ConfigurationLoadException extends Exception {

    public ConfigurationLoadException(final String message) {
        super(message);
    }

    public ConfigurationLoadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
