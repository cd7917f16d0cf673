/*
 * Builds the two OAuth 2 token flows that connectors use: client credentials, and authorization
 * code with refresh token. Both share one base that posts a form to the token endpoint. It adds
 * the client id, secret and scope, and stores the access token, its expiry and any refresh token
 * in the connector storage. Callers usually call refreshAccessTokenIfInvalid before each use. It
 * reuses a stored token that still has more than a minute left, and otherwise asks for a new one
 * through the subclass's refresh form. The authorization code flow cannot refresh until
 * requestAccessToken has stored a refresh token.
 */
package de.priritor.usersync.spi.oauth;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the OAuth 2 flows of the connectors. Both keep the access token and its expiry in the connector storage.
 */
public final class OAuthFlowFactory {

    /**
     * Where the authorization server sends the administrator's browser back to, below the host's base URL; the
     * {@code state} of the authorization URL comes back with it (the REST resource puts a secret of the session there).
     */
    public static final String REDIRECT_PATH = "/rest/usersync/1.0/oauth/callback";

    private static final Logger logger = LoggerFactory.getLogger(OAuthFlowFactory.class);
    /**
     * A token counts as expired this long before its real expiry, so it does not run out during a
     * request.
     */
    private static final long EXPIRY_MARGIN_MILLIS = 60_000L;
    private static final String ACCESS_TOKEN_TEST = "Access Token";

    private OAuthFlowFactory() {
    }

    @Nonnull
    public static OAuthFlow createAuthorizationCodeFlow(@Nonnull final HTTPWrapper httpWrapper,
                                                        @Nonnull final String baseUrl,
                                                        @Nonnull final String tokenUrl,
                                                        @Nonnull final String authorizeUrl,
                                                        @Nonnull final String clientId,
                                                        @Nonnull final String clientSecret,
                                                        @Nonnull final Set<String> scope,
                                                        @Nonnull final String uniqueId,
                                                        @Nonnull final ConnectorStorageWrapper storage) {
        // The redirect URI is the base URL plus REDIRECT_PATH. It must match, character for
        // character, both the URI registered with the authorization server and the one sent again
        // in requestAccessToken.
        return new AuthorizationCodeFlow(httpWrapper, baseUrl + REDIRECT_PATH, tokenUrl, authorizeUrl, clientId, clientSecret, scope, uniqueId, storage);
    }

    @Nonnull
    public static OAuthFlow createClientCredentialsFlow(@Nonnull final HTTPWrapper httpWrapper,
                                                        @Nonnull final String baseUrl,
                                                        @Nonnull final String tokenUrl,
                                                        @Nonnull final String clientId,
                                                        @Nonnull final String clientSecret,
                                                        @Nonnull final Set<String> scope,
                                                        @Nonnull final ConnectorStorageWrapper storage) {
        return new ClientCredentialsFlow(httpWrapper, tokenUrl, clientId, clientSecret, scope, storage);
    }

    private abstract static class AbstractFlow implements OAuthFlow {
        private final HTTPWrapper httpWrapper;
        private final String tokenUrl;
        protected final String clientId;
        private final String clientSecret;
        private final Set<String> scope;
        protected final ConnectorStorageWrapper storage;

        AbstractFlow(final HTTPWrapper httpWrapper, final String tokenUrl, final String clientId, final String clientSecret, final Set<String> scope,
                     final ConnectorStorageWrapper storage) {
            this.httpWrapper = httpWrapper;
            this.tokenUrl = tokenUrl;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            // The TreeSet copy sorts and deduplicates the scopes, so the space-joined scope string
            // is in natural order: {"write", "read"} is sent as "read write". A TreeSet throws on
            // null elements.
            this.scope = new TreeSet<>(scope);
            this.storage = storage;
        }

        /**
         * @return the form fields that ask the token endpoint for a new access token
         */
        @Nonnull
        protected abstract Map<Object, Object> createRefreshForm() throws AccessTokenException;

        @Nonnull
        @Override
        public String getTokenUrl() {
            return tokenUrl;
        }

        @Nonnull
        @Override
        public Set<String> getScope() {
            return scope;
        }

        @Override
        public void refreshAccessTokenIfInvalid() throws AccessTokenException {
            // The stored values are cast to String below, so the storage must hold strings under
            // these keys, as requestTokens writes them.
            final Object token = storage.get(ACCESS_TOKEN).orElse(null);
            if (token != null) {
                try {
                    // A stored token without an expiry date passes validateToken, so it is reused
                    // until a call fails elsewhere.
                    validateToken((String) token, (String) storage.get(ACCESS_TOKEN_EXPIRY_DATE).orElse(null));
                    return;
                } catch (AccessTokenException e) {
                    // An invalid stored token is not an error here: it only leads to the refresh
                    // below.
                    logger.debug("Stored access token is not valid any more: {}", e.getMessage());
                }
            }
            refreshAccessToken();
        }

        @Override
        public void refreshAccessToken() throws AccessTokenException {
            // The refresh form is built fresh for each request, because requestTokens adds the
            // client fields to the map it is given.
            requestTokens(createRefreshForm());
        }

        @Override
        public boolean reauthenticateConnector() {
            // Exceptions become a boolean here. An authorization code flow with no refresh token
            // yet returns false, not an exception.
            try {
                refreshAccessToken();
                return true;
            } catch (AccessTokenException e) {
                logger.warn("Reauthentication failed: {}", e.getMessage());
                return false;
            }
        }

        @Override
        public void resetAuthorization() {
            // All three keys are removed. For the authorization code flow this makes
            // isAuthorizationRequired true again, so an administrator must authorize once more.
            storage.remove(ACCESS_TOKEN);
            storage.remove(ACCESS_TOKEN_EXPIRY_DATE);
            storage.remove(REFRESH_TOKEN);
        }

        @Override
        public void validateToken(@Nonnull final String token, @Nullable final String expiryDate) throws AccessTokenException {
            if (expiryDate == null) {
                return;
            }
            final long expiry;
            try {
                expiry = Long.parseLong(expiryDate);
            } catch (NumberFormatException e) {
                throw new AccessTokenException("Invalid expiry date of access token: " + expiryDate, e);
            }
            // Worked example: a token stored at t = 0 with expires_in 3600 has an expiry of
            // 3,600,000. At t = 3,540,000, adding the 60,000 margin reaches the expiry, so the
            // token is already rejected.
            if (System.currentTimeMillis() + EXPIRY_MARGIN_MILLIS >= expiry) {
                throw new AccessTokenException("Access token has expired.");
            }
        }

        @Nonnull
        @Override
        public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
            try {
                // This always fetches and stores a new token, even when the stored one is still
                // valid, so running the test also replaces the stored tokens.
                refreshAccessToken();
                return ConnectionTestResultEntity.EndpointResult.create(ACCESS_TOKEN_TEST, tokenUrl, true, "OK", null);
            } catch (AccessTokenException e) {
                return ConnectionTestResultEntity.EndpointResult.createError(ACCESS_TOKEN_TEST, tokenUrl, false, "FAIL", null, e.getMessage());
            }
        }

        protected void requestTokens(@Nonnull final Map<Object, Object> form) throws AccessTokenException {
            // The client credentials go in the form body, and scope is sent on every request,
            // including refresh requests.
            form.put("client_id", clientId);
            form.put("client_secret", clientSecret);
            form.put("scope", String.join(" ", scope));
            final ResponseWrapper response = httpWrapper.postAsForm(tokenUrl, form);
            if (!response.isSuccess()) {
                // A code of -1 marks a request that got no HTTP response, so the wrapped cause is
                // passed on instead of a status and body.
                if (response.getCode() == -1) {
                    throw new AccessTokenException("Token endpoint " + tokenUrl + " not reachable", response.getException());
                }
                throw new AccessTokenException("Token request failed with status " + response.getCode() + ": " + response.getBody());
            }

            final JsonNode body;
            try {
                body = response.getBodyAsJsonNode();
            } catch (JSONUtil.JsonDeserializationFailedException e) {
                throw new AccessTokenException("Token response is no JSON", e);
            }
            if (!body.hasNonNull("access_token")) {
                throw new AccessTokenException("Token response holds no access_token");
            }
            storage.put(ACCESS_TOKEN, body.get("access_token").asText());
            // expires_in is in seconds and defaults to 3600 if absent, so the stored expiry is now
            // plus expires_in times 1000 milliseconds, as a decimal string.
            storage.put(ACCESS_TOKEN_EXPIRY_DATE, String.valueOf(System.currentTimeMillis() + body.path("expires_in").asLong(3600) * 1000));
            // If the response has no refresh token, the stored one is left as is, so an earlier
            // refresh token stays usable.
            if (body.hasNonNull("refresh_token")) {
                storage.put(REFRESH_TOKEN, body.get("refresh_token").asText());
            }
        }
    }

    private static class ClientCredentialsFlow extends AbstractFlow {

        ClientCredentialsFlow(final HTTPWrapper httpWrapper, final String tokenUrl, final String clientId, final String clientSecret, final Set<String> scope,
                              final ConnectorStorageWrapper storage) {
            super(httpWrapper, tokenUrl, clientId, clientSecret, scope, storage);
        }

        @Nonnull
        @Override
        protected Map<Object, Object> createRefreshForm() {
            final Map<Object, Object> form = new HashMap<>();
            // No refresh token is involved: each refresh asks for a new token with the client's
            // own credentials, so no administrator step is ever needed.
            form.put("grant_type", "client_credentials");
            return form;
        }

        @Override
        public boolean isAuthorizationRequired() {
            return false;
        }
    }

    private static class AuthorizationCodeFlow extends AbstractFlow implements OAuthAuthorizationCodeFlow {
        private final String redirectUri;
        private final String authorizeUrl;
        private final String uniqueId;

        AuthorizationCodeFlow(final HTTPWrapper httpWrapper, final String redirectUri, final String tokenUrl, final String authorizeUrl,
                              final String clientId, final String clientSecret, final Set<String> scope, final String uniqueId,
                              final ConnectorStorageWrapper storage) {
            super(httpWrapper, tokenUrl, clientId, clientSecret, scope, storage);
            this.redirectUri = redirectUri;
            this.authorizeUrl = authorizeUrl;
            this.uniqueId = uniqueId;
        }

        @Nonnull
        @Override
        protected Map<Object, Object> createRefreshForm() throws AccessTokenException {
            // Before requestAccessToken has stored a refresh token, a refresh fails with this
            // exception instead of sending a request.
            final Object refreshToken = storage.get(REFRESH_TOKEN)
                    .orElseThrow(() -> new AccessTokenException("The connector has not been authorized yet."));
            final Map<Object, Object> form = new HashMap<>();
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
            return form;
        }

        @Override
        public void requestAccessToken(@Nonnull final String code) throws AccessTokenException {
            final Map<Object, Object> form = new HashMap<>();
            form.put("grant_type", "authorization_code");
            form.put("code", code);
            // The redirect URI must be the same one that was in the authorization URL, so both use
            // the same field.
            form.put("redirect_uri", redirectUri);
            requestTokens(form);
        }

        @Nonnull
        @Override
        public String getAuthorizeUrl() {
            return authorizeUrl;
        }

        @Nullable
        @Override
        public String getAuthorizationCodeUrl() {
            // HttpUrl.parse returns null for a string that is not an http or https URL, and then
            // no authorization URL can be offered.
            final HttpUrl url = HttpUrl.parse(authorizeUrl);
            if (url == null) {
                return null;
            }
            // The builder percent-encodes each value. response_mode=query asks for the code to
            // come back in the redirect's query string. The state carries the connector's
            // uniqueId.
            return url.newBuilder()
                    .addQueryParameter("client_id", clientId)
                    .addQueryParameter("response_type", "code")
                    .addQueryParameter("redirect_uri", redirectUri)
                    .addQueryParameter("response_mode", "query")
                    .addQueryParameter("scope", String.join(" ", getScope()))
                    .addQueryParameter("state", uniqueId)
                    .build().toString();
        }

        @Override
        public boolean isAuthorizationRequired() {
            // Only the refresh token is checked, because refreshes in this flow depend on it. A
            // stored access token alone does not count as authorized.
            return !storage.get(REFRESH_TOKEN).isPresent();
        }
    }
}
