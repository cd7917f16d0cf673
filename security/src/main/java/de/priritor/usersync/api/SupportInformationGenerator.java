/*
 * Builds one ordered map per created connector with its type name, last update time and
 * configuration, optionally sanitized, for support output.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.spi.Connector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The connectors' configurations for a support request.
 */
@Named
public class SupportInformationGenerator {

    private final ConnectorService connectorService;

    @Inject
    public SupportInformationGenerator(final ConnectorService connectorService) {
        this.connectorService = connectorService;
    }

    /**
     * @param sanitize remove secrets from the configurations
     */
    @Nonnull
    public List<Map<String, Object>> generate(final boolean sanitize) {
        // getConnectors leaves out connectors that could not be created, so getConnector is not
        // null here and failed connectors appear in no output.
        return connectorService.getConnectors().stream().map(entry -> {
            final Connector<?> connector = entry.getConnector();
            final Map<String, Object> info = new LinkedHashMap<>();
            info.put("type", connector.getTypeDisplayName());
            info.put("lastUpdated", connector.getLastUpdated());
            // With sanitize, the result of the configuration's own sanitize takes the place of the
            // configuration object.
            info.put("configuration", sanitize ? connector.getConfiguration().sanitize() : connector.getConfiguration());
            return info;
        }).collect(Collectors.toList());
    }
}
