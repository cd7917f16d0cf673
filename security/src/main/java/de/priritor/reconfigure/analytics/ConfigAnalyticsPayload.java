/*
 * Holds the analytics values as final fields set once by the constructor and read back through
 * plain getters; no field is checked or derived, so the caller alone decides what fits the consent
 * level.
 */
package de.priritor.reconfigure.analytics;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * What the app would send to improve itself, as far as the admin consented. Sent as JSON.
 */
public final class ConfigAnalyticsPayload {

    /**
     * Kept as passed; nothing here limits its range or ties it to whether configFeatures is set.
     */
    private final int consentLevel;
    private final String pluginFamily;
    private final String instanceFingerprint;
    private final String appInstanceFingerprint;
    private final String hostPlatform;
    private final String hostVersion;
    /**
     * Null is allowed, as when the consent level is too low to include features.
     */
    @Nullable
    private final Map<String, Object> configFeatures;

    public ConfigAnalyticsPayload(final int consentLevel, final String pluginFamily, final String instanceFingerprint,
                                  final String appInstanceFingerprint, final String hostPlatform, final String hostVersion,
                                  @Nullable final Map<String, Object> configFeatures) {
        this.consentLevel = consentLevel;
        this.pluginFamily = pluginFamily;
        this.instanceFingerprint = instanceFingerprint;
        this.appInstanceFingerprint = appInstanceFingerprint;
        this.hostPlatform = hostPlatform;
        this.hostVersion = hostVersion;
        // The map reference is stored, not copied, so later changes to the caller's map show in
        // the payload.
        this.configFeatures = configFeatures;
    }

    public int getConsentLevel() {
        return consentLevel;
    }

    public String getPluginFamily() {
        return pluginFamily;
    }

    public String getInstanceFingerprint() {
        return instanceFingerprint;
    }

    public String getAppInstanceFingerprint() {
        return appInstanceFingerprint;
    }

    public String getHostPlatform() {
        return hostPlatform;
    }

    public String getHostVersion() {
        return hostVersion;
    }

    /**
     * The configuration's switches and numbers, no texts; only from consent level 2 on.
     */
    @Nullable
    public Map<String, Object> getConfigFeatures() {
        return configFeatures;
    }
}
