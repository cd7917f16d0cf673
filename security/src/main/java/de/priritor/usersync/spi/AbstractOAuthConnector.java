/*
 * Builds the Authorization header for OAuth connectors from the access token and expiry stored for
 * the connector, checking them with the inherited validateToken before each use.
 * AbstractHTTPConnector calls getAuthorizationHeaderValue before every GET request. If that call
 * throws AccessTokenException, the request is not sent: the connector reauthenticates through the
 * subclass's reauthenticateConnector, backs off and retries until maxRetries is reached.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.oauth.OAuthFlow;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOAuthConnector<T extends OAuthConnectorConfiguration> extends AbstractHTTPConnector<T> implements OAuthFlow {
    @Nonnull
    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthConnector.class);

    protected AbstractOAuthConnector(@Nonnull final ConnectorService connectorService,
                                     @Nonnull final AtlasUserAdapter atlasUserAdapter,
                                     @Nonnull final T configuration,
                                     final boolean newConnector,
                                     final long lastUpdated,
                                     @Nullable final String pathToAttributeMappingTemplate) throws ConfigurationFailedException {

        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
    }

    /**
     * Checks if the current access token is valid.
     * If the token is missing or invalid, an AccessTokenException is thrown.
     */
    @Nonnull
    @Override
    protected String getAuthorizationHeaderValue() throws AccessTokenException {
        // A missing token throws here, which sends performGetRequest into its reauthenticate, wait
        // and retry path. A stored value that is not a String fails the cast with
        // ClassCastException instead.
        String accessToken = (String) getConnectorStorageValue("ACCESS_TOKEN")
            .orElseThrow(() -> new AccessTokenException("Access token is not present in storage."));

        // The expiry is optional; when none is stored, null is passed on to validateToken.
        String expiryDate = (String) getConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE")
            .orElse(null);

        validateToken(accessToken, expiryDate);

        // A token "abc" yields "Bearer abc", which is sent under the Authorization header key.
        return "Bearer " + accessToken;
    }
}
