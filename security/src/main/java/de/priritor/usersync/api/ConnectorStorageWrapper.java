/*
 * Scopes plugin settings to one connector by building every key from a fixed prefix, the
 * connector's unique id and the caller's key, so connectors with different ids use separate
 * entries.
 */
package de.priritor.usersync.api;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The persistent key/value store of one connector (e.g. its OAuth tokens), kept in the plugin settings under the
 * connector's unique id.
 */
public class ConnectorStorageWrapper {

    private static final String KEY_PREFIX = "de.priritor.usersync.connectorStorage.";

    @Nonnull
    private final String connectorUniqueId;
    @Nonnull
    private final PluginSettings pluginSettings;

    public ConnectorStorageWrapper(@Nonnull final String connectorUniqueId, @Nonnull final PluginSettings pluginSettings) {
        this.connectorUniqueId = connectorUniqueId;
        this.pluginSettings = pluginSettings;
    }

    @Nonnull
    public Optional<Object> get(@Nonnull final String key) {
        // An absent key gives an empty Optional rather than null.
        return Optional.ofNullable(pluginSettings.get(storageKey(key)));
    }

    public void put(@Nonnull final String key, @Nonnull final String value) {
        pluginSettings.put(storageKey(key), value);
    }

    public void remove(@Nonnull final String key) {
        pluginSettings.remove(storageKey(key));
    }

    @Nonnull
    private String storageKey(@Nonnull final String key) {
        // For id "abc" and key "token" the stored key is
        // "de.priritor.usersync.connectorStorage.abc.token".
        return KEY_PREFIX + connectorUniqueId + "." + key;
    }
}
