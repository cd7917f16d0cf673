/*
 * Registry of the configured connectors, keyed by unique id. The constructor calls load, which
 * reads a JSON list of entries from the global plugin settings, rebuilds each configuration from
 * its stored class name and asks the matching factory for a connector. saveConnector and
 * deleteConnector change the map and then write the whole list back through store. The map is
 * shared state, and the methods that read or change it are synchronized on the service. A
 * connector whose factory or configuration fails is kept together with its exception, so
 * getConnector can rethrow it while getConnectors leaves it out.
 */
package de.priritor.usersync.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;
import de.priritor.usersync.spi.oauth.OAuthFlow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the connectors. Their configurations are stored as JSON in the plugin settings; on start each is created again
 * by the {@link ConnectorFactory} of its configuration's connector class.
 */
@Named
public class ConnectorService {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorService.class);
    private static final String SETTINGS_KEY = "de.priritor.usersync.connectors";
    /**
     * Unknown properties are ignored when reading, so stored JSON with fields the configuration
     * class lacks still loads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PluginSettings pluginSettings;
    private final ApplicationProperties applicationProperties;
    private final AtlasUserAdapter atlasUserAdapter;
    private final DirectoryAdapter directoryAdapter;
    private final List<ConnectorFactory> connectorFactories;
    // unique id -> connector, in the order of creation
    private final Map<String, ConnectorEntry> connectors = new LinkedHashMap<>();

    @Inject
    public ConnectorService(@ComponentImport final PluginSettingsFactory pluginSettingsFactory,
                            @ComponentImport final ApplicationProperties applicationProperties,
                            final AtlasUserAdapter atlasUserAdapter,
                            final DirectoryAdapter directoryAdapter,
                            final List<ConnectorFactory> connectorFactories) {
        // One global settings object holds the stored connector list and is also handed out by
        // getConnectorStorageManager.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
        this.atlasUserAdapter = atlasUserAdapter;
        this.directoryAdapter = directoryAdapter;
        this.connectorFactories = connectorFactories;
        // Runs only here, so connectors exist as soon as the service is constructed; the settings
        // are not read again afterwards.
        load();
    }

    private synchronized void load() {
        final Object stored = pluginSettings.get(SETTINGS_KEY);
        // No stored value means no connectors, not an error.
        if (stored == null) {
            return;
        }
        final List<StoredConnector> storedConnectors;
        try {
            // The stored value is cast to the JSON string that store writes; if it cannot be
            // parsed, no connector is loaded at all.
            storedConnectors = objectMapper.readValue((String) stored, new TypeReference<List<StoredConnector>>() {
            });
        } catch (JsonProcessingException e) {
            logger.error("The stored connector configurations cannot be read", e);
            return;
        }
        for (final StoredConnector storedConnector : storedConnectors) {
            final ConnectorConfiguration configuration;
            try {
                // The class name written by store is resolved and must be a ConnectorConfiguration
                // subtype; otherwise asSubclass throws ClassCastException.
                configuration = objectMapper.treeToValue(storedConnector.configuration,
                        Class.forName(storedConnector.configurationClass).asSubclass(ConnectorConfiguration.class));
            } catch (JsonProcessingException | ClassNotFoundException | ClassCastException e) {
                logger.error("The stored configuration of a connector of {} cannot be read", storedConnector.configurationClass, e);
                // An entry that cannot be read is logged and left out of the map, while the
                // remaining entries still load.
                continue;
            }
            final ConnectorEntry entry = new ConnectorEntry(configuration, storedConnector.lastUpdated);
            try {
                // false marks the connector as an existing one, and the stored timestamp is passed
                // on instead of the current time.
                entry.connector = createConnector(configuration, false, storedConnector.lastUpdated);
            } catch (ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
                logger.error("Connector {} ({}) cannot be created: {}", configuration.getName(), configuration.getUniqueId(), e.getMessage());
                // The entry still goes into the map with its failure, so getConnector can rethrow
                // it and store keeps writing its configuration.
                entry.failure = e;
            }
            connectors.put(configuration.getUniqueId(), entry);
        }
    }

    @Nonnull
    private Connector<?> createConnector(@Nonnull final ConnectorConfiguration configuration, final boolean newConnector, final long lastUpdated)
            throws ConfigurationFailedException, ConnectorFactoryNotAvailableException {
        // The first factory whose connector class equals the configuration's is used; with none,
        // the exception names that class.
        final ConnectorFactory factory = connectorFactories.stream()
                .filter(f -> f.getConnectorClass().equals(configuration.tellConnectorClass()))
                .findFirst()
                .orElseThrow(() -> new ConnectorFactoryNotAvailableException("No factory for connectors of " + configuration.tellConnectorClass().getName()));
        return factory.create(this, atlasUserAdapter, configuration, newConnector, lastUpdated);
    }

    private void store() {
        // Writes every entry, failed ones included, with the configuration's runtime class name,
        // so load can rebuild the exact subtype.
        final List<StoredConnector> storedConnectors = connectors.values().stream()
                .map(entry -> new StoredConnector(entry.configuration.getClass().getName(), entry.lastUpdated,
                        objectMapper.valueToTree(entry.configuration)))
                .collect(Collectors.toList());
        try {
            pluginSettings.put(SETTINGS_KEY, objectMapper.writeValueAsString(storedConnectors));
        } catch (JsonProcessingException e) {
            // Unchecked, so saveConnector and deleteConnector need not declare it.
            throw new IllegalStateException("Connector configurations cannot be written as JSON", e);
        }
    }

    /**
     * Creates the connector of a new configuration, or replaces the connector of a configuration with the same unique
     * id, and stores the configuration.
     */
    @Nonnull
    public synchronized Connector<?> saveConnector(@Nonnull final ConnectorConfiguration configuration)
            throws ConfigurationFailedException, ConnectorFactoryNotAvailableException {
        final long now = System.currentTimeMillis();
        // Creating first means a failing configuration throws before the map or settings change,
        // leaving an earlier entry with that id in place; newConnector is true only when the id is
        // not yet in the map.
        final Connector<?> connector = createConnector(configuration, !connectors.containsKey(configuration.getUniqueId()), now);
        // Replaces any earlier entry and its failure, with the same time used for the connector
        // and the stored entry.
        final ConnectorEntry entry = new ConnectorEntry(configuration, now);
        entry.connector = connector;
        connectors.put(configuration.getUniqueId(), entry);
        store();
        return connector;
    }

    public synchronized void deleteConnector(@Nonnull final String uniqueId) throws ConnectorNotFoundException {
        final ConnectorEntry entry = connectors.remove(uniqueId);
        if (entry == null) {
            throw new ConnectorNotFoundException("No connector with id " + uniqueId);
        }
        // Connectors that implement OAuthFlow have their authorization reset on removal; entries
        // whose creation failed have no connector and skip this.
        if (entry.connector instanceof OAuthFlow) {
            ((OAuthFlow) entry.connector).resetAuthorization();
        }
        store();
    }

    /**
     * @throws ConfigurationFailedException          if the stored configuration does not make a working connector
     * @throws ConnectorFactoryNotAvailableException if no factory creates connectors of the configured type
     */
    @Nonnull
    public synchronized Connector<?> getConnector(@Nullable final String uniqueId)
            throws ConnectorNotFoundException, ConfigurationFailedException, ConnectorFactoryNotAvailableException {
        // A null or unknown id finds no entry and ends in ConnectorNotFoundException.
        final ConnectorEntry entry = connectors.get(uniqueId);
        if (entry == null) {
            throw new ConnectorNotFoundException("No connector with id " + uniqueId);
        }
        // failure holds either exception type: a missing factory is rethrown as such, and any
        // other entry without a connector holds a ConfigurationFailedException.
        if (entry.failure instanceof ConnectorFactoryNotAvailableException) {
            throw (ConnectorFactoryNotAvailableException) entry.failure;
        }
        if (entry.connector == null) {
            throw (ConfigurationFailedException) entry.failure;
        }
        return entry.connector;
    }

    /**
     * @return the connectors that could be created
     */
    @Nonnull
    public synchronized Collection<ConnectorEntry> getConnectors() {
        // Returns a new list on each call and leaves out failed entries, so callers can use
        // getConnector without a null check.
        return connectors.values().stream().filter(entry -> entry.connector != null).collect(Collectors.toList());
    }

    @Nonnull
    public String getBaseUrl() {
        return applicationProperties.getBaseUrl();
    }

    @Nonnull
    public PluginSettings getConnectorStorageManager() {
        return pluginSettings;
    }

    /**
     * @return the name, or the name with a number appended if a directory of that name exists
     */
    @Nonnull
    public String makeDirectoryNameUnique(@Nonnull final String name) {
        String uniqueName = name;
        // Counting starts at 2: if "Sales" and "Sales (2)" exist, the result is "Sales (3)"; a
        // free name comes back unchanged.
        for (int i = 2; directoryAdapter.exists(uniqueName); i++) {
            uniqueName = name + " (" + i + ")";
        }
        return uniqueName;
    }

    @Nonnull
    public List<AtlasUserDirectory> getAllDirectories() {
        // Copies into a new list, so callers can change it without touching the adapter's
        // collection.
        return new ArrayList<>(directoryAdapter.getDirectories());
    }

    /**
     * One map value: the configuration and its timestamp, plus either the created connector or the
     * exception that stopped its creation.
     */
    public static class ConnectorEntry {
        @Nonnull
        private final ConnectorConfiguration configuration;
        private final long lastUpdated;
        @Nullable
        private Connector<?> connector;
        @Nullable
        private Exception failure;

        ConnectorEntry(@Nonnull final ConnectorConfiguration configuration, final long lastUpdated) {
            this.configuration = configuration;
            this.lastUpdated = lastUpdated;
        }

        public Connector<?> getConnector() {
            return connector;
        }
    }

    /**
     * The JSON form of one entry; the public fields and the no-argument constructor let Jackson
     * read and write it.
     */
    private static class StoredConnector {
        public String configurationClass;
        public long lastUpdated;
        public JsonNode configuration;

        StoredConnector() {
        }

        StoredConnector(final String configurationClass, final long lastUpdated, final JsonNode configuration) {
            this.configurationClass = configurationClass;
            this.lastUpdated = lastUpdated;
            this.configuration = configuration;
        }
    }
}
