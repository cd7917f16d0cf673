package de.priritor.reconfigure.api;

/**
 * A configuration that a {@link ConfigurationService} loads, validates and stores; read and written as JSON.
 */
public interface Configuration {
}
