package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An OAuth 2 flow that gets access tokens from a token endpoint and keeps them in the connector storage.
 */
public interface OAuthFlow {

    /**
     * Keys in the connector storage. Values are strings; the expiry is decimal epoch milliseconds.
     */
    String ACCESS_TOKEN = "ACCESS_TOKEN";
    String ACCESS_TOKEN_EXPIRY_DATE = "ACCESS_TOKEN_EXPIRY_DATE";
    String REFRESH_TOKEN = "REFRESH_TOKEN";

    @Nonnull
    String getTokenUrl();

    @Nonnull
    Set<String> getScope();

    /**
     * Gets a new access token if there is none or the stored one has expired.
     */
    void refreshAccessTokenIfInvalid() throws AccessTokenException;

    /**
     * Asks the token endpoint for a new token whether or not the stored one is still valid.
     */
    void refreshAccessToken() throws AccessTokenException;

    /**
     * @return true if a new access token was obtained
     */
    boolean reauthenticateConnector();

    /**
     * Forgets the stored tokens.
     */
    void resetAuthorization();

    /**
     * @param expiryDate the expiry as milliseconds since the epoch, as stored under {@link #ACCESS_TOKEN_EXPIRY_DATE}
     */
    void validateToken(@Nonnull String token, @Nullable String expiryDate) throws AccessTokenException;

    /**
     * Fetches a real token, so a passing test also replaces the stored tokens.
     */
    @Nonnull
    ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest();

    /**
     * @return true if an administrator has to authorize the app before tokens can be obtained
     */
    boolean isAuthorizationRequired();
}
