/*
 * Adds the OAuth client id and client secret to the inherited HTTP settings. The copy constructor
 * takes both values, plus the timeouts, log level and retry limit, from any
 * OAuthConnectorConfiguration.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.Elvis;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for connector configurations for OAuth HTTP connectors.
 * It provides the base configuration items {@link #getClientId()} and {@link #clientSecret}.
 */
public abstract class AbstractOAuthConnectorConfiguration extends AbstractHTTPConnectorConfigurationImpl {


    /**
     * Both fields start empty and stay non-null, because the setters replace null with "".
     */
    @Nonnull
    private String clientId = "";
    @Nonnull
    private String clientSecret = "";


    protected AbstractOAuthConnectorConfiguration() {
    }

    /**
     * Copies through the setters, so null credentials in the source become empty strings here.
     */
    protected AbstractOAuthConnectorConfiguration(@Nonnull final OAuthConnectorConfiguration other) {
        super(other);
        this.setClientId(other.getClientId());
        this.setClientSecret(other.getClientSecret());
    }


    @Nonnull
    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(@Nullable final String clientId) {
        this.clientId = Elvis.ifNull(clientId, "");
    }

    @Nonnull
    public String getClientSecret() {
        return this.clientSecret;
    }

    public void setClientSecret(@Nullable final String clientSecret) {
        this.clientSecret = Elvis.ifNull(clientSecret, "");
    }
}
