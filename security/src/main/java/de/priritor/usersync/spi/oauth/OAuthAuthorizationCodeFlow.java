package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.api.exception.AccessTokenException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The authorization code flow: an administrator authorizes the app in the browser, the code sent back is exchanged for
 * tokens, and the refresh token keeps them fresh.
 */
public interface OAuthAuthorizationCodeFlow extends OAuthFlow {

    /**
     * Exchanges the code from the browser redirect for tokens; the redirect URI used in the
     * authorization URL is sent along again.
     */
    void requestAccessToken(@Nonnull String code) throws AccessTokenException;

    @Nonnull
    String getAuthorizeUrl();

    /**
     * @return the URL to send the administrator's browser to
     */
    @Nullable
    String getAuthorizationCodeUrl();
}
