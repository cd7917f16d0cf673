/*
 * Base for OAuth connectors that use the client credentials grant. The constructor builds one
 * OAuthFlow from the HTTP wrapper, the service base URL, the URL from getTokenUrl, the configured
 * client id and secret, the scope and a storage wrapper keyed by the connector's unique id. Every
 * token and authorization method forwards to that flow, so token state lives in the flow and its
 * storage rather than in this class. The scope is empty unless a subclass overrides getScope.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.oauth.OAuthFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A connector that gets its access token with its client id and secret (client credentials, no scope) from the
 * token URL that it names, and hands the OAuth operations on to that flow.
 */
public abstract class AbstractClientCredentialsConnector<T extends OAuthConnectorConfiguration> extends AbstractOAuthConnector<T> {

    @Nonnull
    protected final OAuthFlow oAuthFlow;

    protected AbstractClientCredentialsConnector(@Nonnull final ConnectorService connectorService,
                                                 @Nonnull final AtlasUserAdapter atlasUserAdapter,
                                                 @Nonnull final T configuration,
                                                 final boolean newConnector,
                                                 final long lastUpdated,
                                                 @Nonnull final String pathToAttributeMappingTemplate) throws ConfigurationFailedException {
        // super must run first because httpWrapper, used next, belongs to the superclass;
        // getTokenUrl, getScope and getUniqueId are then called while the object is still being
        // constructed, so overrides of them cannot rely on fields of a subclass, which are not yet
        // set.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
        // The storage wrapper is keyed by getUniqueId, which AbstractConnector takes from the
        // configuration, the same id it uses for its own connector storage.
        oAuthFlow = OAuthFlowFactory.createClientCredentialsFlow(
                httpWrapper,
                connectorService.getBaseUrl(),
                getTokenUrl(),
                configuration.getClientId(),
                configuration.getClientSecret(),
                getScope(),
                new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager())
        );
    }

    @Override
    @Nonnull
    public Set<String> getScope() {
        // An empty set asks for no scope; the value is read once, in the constructor, when the
        // flow is created.
        return Collections.emptySet();
    }

    @Override
    public void refreshAccessTokenIfInvalid() throws AccessTokenException {
        // AccessTokenException from the flow propagates unchanged to the caller.
        oAuthFlow.refreshAccessTokenIfInvalid();
    }

    @Override
    public void refreshAccessToken() throws AccessTokenException {
        oAuthFlow.refreshAccessToken();
    }

    @Override
    public boolean reauthenticateConnector() {
        return oAuthFlow.reauthenticateConnector();
    }

    @Override
    public void resetAuthorization() {
        oAuthFlow.resetAuthorization();
    }

    @Override
    public void validateToken(@Nonnull final String token, @Nullable final String expiryDate) throws AccessTokenException {
        oAuthFlow.validateToken(token, expiryDate);
    }

    @Override
    @Nonnull
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        // The flow runs its own token check; AbstractConnector's two-argument doConnectionTest
        // runs the user fetch test only if this result is a success.
        return oAuthFlow.doAccessTokenConnectionTest();
    }

    @Override
    public boolean isAuthorizationRequired() {
        // Whether authorization is needed is decided entirely by the flow.
        return oAuthFlow.isAuthorizationRequired();
    }
}
