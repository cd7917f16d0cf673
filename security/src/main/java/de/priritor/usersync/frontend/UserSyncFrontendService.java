/*
 * Turns the connectors known to ConnectorService into plain maps and JSON for an admin UI. The
 * list methods and the fragment provider read the connector list again on each call through
 * connectors(), so nothing is kept between calls except the shared ObjectMapper. The fragment from
 * getDynamicFrontendProvider carries a state of uniqueId and identifier, which is the shape
 * validateFrontendStateFragment reads back. OAuth connectors that still need authorization are
 * flagged both in the state list and in validation.
 */
package de.priritor.usersync.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.oauth.OAuthFlow;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The connectors for an app's admin page: their state, a description per connector type, a UI fragment per connector
 * (identified by its unique id) with a field for a user to look up, and the validation of that field's state, sent to
 * {@link #validateFrontendStateFragment} under the path {@value #CONNECTOR_STATE_PATH}.
 */
@Named
public class UserSyncFrontendService {

    /**
     * The state path given to every fragment from the provider; validation answers only for this
     * path.
     */
    public static final String CONNECTOR_STATE_PATH = "userSyncConnector";
    /**
     * Used only to read JSON trees, so one shared instance serves every call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final ConnectorService connectorService;

    @Inject
    public UserSyncFrontendService(final ConnectorService connectorService) {
        this.connectorService = connectorService;
    }

    public void addUserSyncFrontendState(@Nonnull final Map<String, Object> frontendState) {
        // Replaces any earlier value under userSyncConnectors with one map per connector, in the
        // order the service returns them.
        frontendState.put("userSyncConnectors", connectors().stream().map(connector -> {
            final Map<String, Object> state = new LinkedHashMap<>();
            state.put("uniqueId", connector.getUniqueId());
            state.put("name", connector.getConfiguration().getName());
            state.put("type", connector.getTypeDisplayName());
            state.put("lastUpdated", connector.getLastUpdated());
            state.put("authorizationRequired", isAuthorizationRequired(connector));
            return state;
        }).collect(Collectors.toList()));
    }

    /**
     * @return per connector type: the attributes its connectors deliver and whether others may be added
     */
    @Nonnull
    public Map<String, Map<String, Object>> getConnectorDescriptions() {
        // Keyed by type display name, so connectors of the same type write to the same key and the
        // last one's description is kept.
        final Map<String, Map<String, Object>> descriptions = new LinkedHashMap<>();
        for (final Connector<?> connector : connectors()) {
            final Map<String, Object> description = new LinkedHashMap<>();
            description.put("connectorAttributes", connector.getConnectorAttributes());
            description.put("allowCustomConnectorAttributes", connector.isAllowCustomConnectorAttributes());
            descriptions.put(connector.getTypeDisplayName(), description);
        }
        return descriptions;
    }

    @Nonnull
    public DynamicFragmentProvider getDynamicFrontendProvider() {
        // Returns the Optional from findFirst: empty for an unknown id, otherwise the fragment as
        // a JSON string. When ids repeat, the first matching connector wins.
        return identifier -> connectors().stream()
                .filter(connector -> connector.getUniqueId().equals(identifier))
                .findFirst()
                .map(connector -> {
                    final Map<String, Object> field = new LinkedHashMap<>();
                    field.put("path", "identifier");
                    field.put("type", "text");
                    field.put("label", "User to look up in " + connector.getConfiguration().getName());
                    final Map<String, Object> state = new LinkedHashMap<>();
                    state.put("uniqueId", connector.getUniqueId());
                    // The identifier starts empty, and validation treats an empty identifier as
                    // nothing to look up.
                    state.put("identifier", "");
                    final Map<String, Object> fragment = new LinkedHashMap<>();
                    fragment.put("type", "section");
                    fragment.put("title", connector.getConfiguration().getName() + " (" + connector.getTypeDisplayName() + ")");
                    // Ties the fragment's state to CONNECTOR_STATE_PATH, so that validation
                    // recognizes it.
                    fragment.put("statePath", CONNECTOR_STATE_PATH);
                    fragment.put("fields", List.of(field));
                    fragment.put("state", state);
                    return JSONUtil.asJson(fragment);
                });
    }

    /**
     * @param jsonString {@code {"uniqueId": "...", "identifier": "..."}}: a connector, and a user to look up in it
     * @return null for paths other than {@value #CONNECTOR_STATE_PATH}
     */
    @Nullable
    public ValidationResult validateFrontendStateFragment(final String jsonString, final String uiPath, final String frontendStatePath)
            throws IOException {
        // Returns null for any other path, meaning this method has nothing to say about it.
        if (!CONNECTOR_STATE_PATH.equals(frontendStatePath)) {
            return null;
        }
        // Malformed JSON makes readTree throw IOException, which goes to the caller.
        final JsonNode fragment = objectMapper.readTree(jsonString);
        final ValidationResult result = ValidationResult.create();
        final Connector<?> connector;
        try {
            // A missing uniqueId passes null to getConnector. Any failed lookup becomes a uniqueId
            // error and stops the remaining checks.
            connector = connectorService.getConnector(fragment.path("uniqueId").asText(null));
        } catch (ConnectorNotFoundException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            return result.add("uniqueId", e.getMessage());
        }
        // An OAuth connector that is not yet authorized is reported, but validation goes on, so
        // the identifier is still checked.
        if (isAuthorizationRequired(connector)) {
            result.add("uniqueId", "Connector " + connector.getConfiguration().getName() + " has to be authorized first.");
        }
        // A missing identifier counts as empty and is not checked.
        final String identifier = fragment.path("identifier").asText("");
        if (!identifier.isEmpty()) {
            // The connector checks the identifier itself and writes into a fresh result, which is
            // added under identifier.
            result.add("identifier", connector.checkIdentifierForSingleUserSync(new IdentifierForSingleUserSync(identifier), ValidationResult.create()));
        }
        return result;
    }

    private List<Connector<?>> connectors() {
        // Takes the connector out of each service entry.
        return connectorService.getConnectors().stream().map(ConnectorService.ConnectorEntry::getConnector).collect(Collectors.toList());
    }

    private static boolean isAuthorizationRequired(final Connector<?> connector) {
        // Only connectors that implement OAuthFlow can need authorization; all others report
        // false.
        return connector instanceof OAuthFlow && ((OAuthFlow) connector).isAuthorizationRequired();
    }
}
