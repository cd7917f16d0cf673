/*
 * Decides what analytics data may be sent and assembles it. The consent level comes from the
 * global plugin settings unless a preview level is given, and below 1 nothing is built. The base
 * URL is hashed into one fingerprint. The other fingerprint is a random UUID, stored in the same
 * settings on first use and reused afterwards. At level 2 the configuration is reduced to its
 * top-level switches and numbers.
 */
package de.priritor.reconfigure.providers;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.reconfigure.Utils;
import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The admin's consent level is kept in the plugin settings under {@link #CONSENT_LEVEL_KEY}: 0 (or none) sends
 * nothing, 1 the fingerprints and the host, 2 also the configuration's switches and numbers.
 */
@Named
public class AnalyticsProviderImpl implements AnalyticsProvider {

    public static final String CONSENT_LEVEL_KEY = "de.priritor.reconfigure.analytics.consentLevel";
    private static final String APP_INSTANCE_KEY = "de.priritor.reconfigure.analytics.appInstance";

    private final PluginSettings pluginSettings;
    private final ApplicationProperties applicationProperties;
    private final ConfigurationService<?> configurationService;

    @Inject
    public AnalyticsProviderImpl(@ComponentImport final PluginSettingsFactory pluginSettingsFactory,
                                 @ComponentImport final ApplicationProperties applicationProperties,
                                 final ConfigurationService<?> configurationService) {
        // Global settings, so the consent level and the app instance UUID are one value for the
        // whole host.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
        this.configurationService = configurationService;
    }

    @Override
    public String getInstanceFingerprint() {
        // SHA-256 as 64 lowercase hex characters. The same base URL always gives the same
        // fingerprint, and a changed base URL gives a new one.
        return DigestUtils.sha256Hex(applicationProperties.getBaseUrl());
    }

    /**
     * Synchronized so that two first calls on this object cannot each create and store a different
     * UUID. Once stored, the value is returned unchanged on every call.
     */
    @Override
    public synchronized String getAppInstanceFingerprint() {
        Object appInstance = pluginSettings.get(APP_INSTANCE_KEY);
        if (appInstance == null) {
            appInstance = UUID.randomUUID().toString();
            pluginSettings.put(APP_INSTANCE_KEY, appInstance);
        }
        return (String) appInstance;
    }

    @Override
    public Optional<ConfigAnalyticsPayload> getAnalyticsPayload(@Nullable final Integer previewConsentLevel) throws ConfigurationLoadFailedException {
        final Object storedLevel = pluginSettings.get(CONSENT_LEVEL_KEY);
        // A preview level wins over the stored one, and the stored value is kept as a string.
        // Example: stored "2" with preview 1 gives level 1, so the payload carries no
        // configuration features.
        final int consentLevel = previewConsentLevel != null ? previewConsentLevel
                : storedLevel == null ? 0 : Integer.parseInt((String) storedLevel);
        if (consentLevel < 1) {
            return Optional.empty();
        }
        return Optional.of(new ConfigAnalyticsPayload(consentLevel, configurationService.getPluginFamily(),
                getInstanceFingerprint(), getAppInstanceFingerprint(), applicationProperties.getPlatformId(),
                applicationProperties.getVersion(), consentLevel >= 2 ? getConfigFeatures() : null));
    }

    /**
     * Keeps only the boolean and numeric fields at the top of the configuration's JSON tree, in
     * the tree's field order; strings, arrays and nested objects are left out. Example:
     * {"enabled":true,"name":"x","limit":5} gives {enabled=true, limit=5}.
     */
    private Map<String, Object> getConfigFeatures() throws ConfigurationLoadFailedException {
        final JsonNode config = Utils.getObjectMapper().valueToTree(configurationService.getConfiguration(null, null, null));
        final Map<String, Object> features = new LinkedHashMap<>();
        config.fields().forEachRemaining(field -> {
            if (field.getValue().isBoolean() || field.getValue().isNumber()) {
                features.put(field.getKey(), field.getValue());
            }
        });
        return features;
    }
}
