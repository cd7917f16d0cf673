/*
 * Parses stored JSON into a tree, upgrades trees below version 2 in place, then binds the tree to
 * AlbAuthenticationConfiguration. Any version above CURRENT_VERSION is rejected rather than
 * guessed at. Jackson parse and bind errors both become ConfigurationLoadException.
 */
package de.priritor.albauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.albauth.configloading.ConfigurationLoadException;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;

import javax.annotation.Nonnull;

/**
 * Reads a stored configuration. A configuration without a version is version 1: it named the claim that UserSync looks
 * the user up by ({@code userIdAttribute}) and had no noInjectUrls.
 */
public final class JsonConfigurationLoader {

    public static final int CURRENT_VERSION = 2;
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private JsonConfigurationLoader() {
    }

    @Nonnull
    public static AlbAuthenticationConfiguration migrateAndLoadConfig(@Nonnull final String json) throws ConfigurationLoadException {
        try {
            final JsonNode tree = objectMapper.readTree(json);
            if (!(tree instanceof ObjectNode)) {
                throw new ConfigurationLoadException("The configuration is no JSON object");
            }
            final ObjectNode config = (ObjectNode) tree;
            // A missing version key yields 1 through asInt's default. For example, {} counts as
            // version 1 and is migrated, while {"version":3} is rejected on the next line.
            final int version = config.path("version").asInt(1);
            if (version > CURRENT_VERSION) {
                throw new ConfigurationLoadException("Configuration version " + version + " is newer than " + CURRENT_VERSION);
            }
            if (version < 2) {
                migrateToVersion2(config);
            }
            return objectMapper.treeToValue(config, AlbAuthenticationConfiguration.class);
        } catch (final JsonProcessingException e) {
            throw new ConfigurationLoadException("Could not read the configuration: " + e.getOriginalMessage(), e);
        }
    }

    private static void migrateToVersion2(final ObjectNode config) {
        final JsonNode userIdAttribute = config.remove("userIdAttribute");
        // A missing, null or empty userIdAttribute keeps the default lookup. Any other value, such
        // as "email", becomes a single-source lookup that writes to the default lookup's target.
        final AttributeTransformationConfig lookup = userIdAttribute == null || userIdAttribute.isNull() || userIdAttribute.asText().isEmpty()
                ? UserSyncRelatedThings.DEFAULT_USERSYNC_LOOKUP
                : new AttributeTransformationConfig(Source.createSingle(userIdAttribute.asText()), UserSyncRelatedThings.DEFAULT_USERSYNC_LOOKUP.getTarget(), true, false);
        config.set("userSyncLookupTransformation", objectMapper.valueToTree(lookup));
        // Overwrites any noInjectUrls key already present with the default static-resource
        // patterns.
        config.set("noInjectUrls", objectMapper.valueToTree(Defaults.getNoInjectUrls()));
        // Setting the version to 2 means the bound object reports the version of the shape it was
        // migrated to.
        config.put("version", 2);
    }
}
