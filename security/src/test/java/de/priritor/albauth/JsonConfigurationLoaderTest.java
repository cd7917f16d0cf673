/*
 * Checks that JsonConfigurationLoader.migrateAndLoadConfig turns JSON without a version field into
 * a version-2 configuration, and that it refuses newer versions and malformed JSON with
 * ConfigurationLoadException.
 */
package de.priritor.albauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.priritor.albauth.configloading.ConfigurationLoadException;

import org.junit.jupiter.api.Test;

class JsonConfigurationLoaderTest {

    @Test
    void versionOneIsMigratedToTheCurrentVersion() throws Exception {
        // The input has no version field and carries an unknown key; loading must not fail on that
        // key, and userIdAttribute must end up as the source key of the user sync lookup
        // transformation.
        final AlbAuthenticationConfiguration config = JsonConfigurationLoader.migrateAndLoadConfig(
                "{\"tokenHeaderName\":\"x-amzn-oidc-identity\",\"userIdAttribute\":\"email\",\"unknownSetting\":1}");

        assertEquals(2, config.getVersion());
        assertEquals("x-amzn-oidc-identity", config.getTokenHeaderName());
        assertEquals("email", config.getUserSyncLookupTransformation().getSource().getKey());
        assertEquals(Defaults.getNoInjectUrls(), config.getNoInjectUrls());
        assertEquals(0, config.getAllowedIpRanges().size());
        // An explicit null userIdAttribute falls back to the source key "oid" instead of staying
        // null.
        assertEquals("oid", JsonConfigurationLoader.migrateAndLoadConfig("{\"userIdAttribute\":null}")
                .getUserSyncLookupTransformation().getSource().getKey());
    }

    @Test
    void newerVersionsAndBrokenJsonAreRefused() {
        // The message names both the version found and the current version, 3 and 2 here.
        assertEquals("Configuration version 3 is newer than 2",
                assertThrows(ConfigurationLoadException.class, () -> JsonConfigurationLoader.migrateAndLoadConfig("{\"version\":3}")).getMessage());
        // A JSON array and a truncated object are refused with the same exception type.
        assertThrows(ConfigurationLoadException.class, () -> JsonConfigurationLoader.migrateAndLoadConfig("[1]"));
        assertThrows(ConfigurationLoadException.class, () -> JsonConfigurationLoader.migrateAndLoadConfig("{\"version\":"));
    }
}
