package de.priritor.reconfigure.api;

import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The implementation returns an empty payload below consent level 1 and never reads the
 * configuration below 2.
 */
public interface AnalyticsProvider {

    String getInstanceFingerprint();

    String getAppInstanceFingerprint();

    /**
     * @param previewConsentLevel the consent level to show the payload for instead of the one given by the admin
     * @return the payload for the consent level; empty if the level allows none
     */
    Optional<ConfigAnalyticsPayload> getAnalyticsPayload(@Nullable Integer previewConsentLevel) throws ConfigurationLoadFailedException;
}
