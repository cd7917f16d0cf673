package de.priritor.atlasauth.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs users into the host product the way the host's own login does, and knows the product's login and logout URLs.
 */
public interface AuthenticationService {

    boolean isLoginUrl(@Nonnull HttpServletRequest request);

    boolean isLogoutUrl(@Nonnull HttpServletRequest request);

    boolean isSdLogoutUrl(@Nonnull HttpServletRequest request);

    /**
     * @return the request parameter of the login URL that names the page to go to after the login
     */
    @Nonnull
    String getDestinationUrlParameterName();

    /**
     * Null when no user is logged in for the request.
     */
    @Nullable
    String getLoggedInUsername(@Nonnull HttpServletRequest request);

    /**
     * Logs the user in if the host's directories hold him as an active user.
     *
     * @param configuration the calling app's configuration
     */
    @Nonnull
    AuthenticationResult injectAuthentication(@Nonnull AuthenticationInformation authenticationInformation, @Nullable Object configuration,
                                              @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response);

    /**
     * @param allowExternal whether the destination may lie on another host
     * @return the destination, or the fallback if there is none or it may not be used
     */
    @Nonnull
    String getRedirectURL(boolean allowExternal, @Nullable String destination, @Nonnull String fallback);

    /**
     * @return whether a user was logged in
     */
    boolean logout(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response);
}
