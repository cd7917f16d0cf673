/*
 * Shared login and logout logic for the host products. Subclasses pass their login, logout and
 * Service Desk logout paths, which the is*Url checks compare with the request URI minus the
 * context path. injectAuthentication looks the user up through the DirectoryAdapter and turns away
 * missing or inactive users. For the rest it calls the beforeLogin hook, renews an existing
 * session id and stores the name under UserManager.SESSION_USER. logout invalidates the session,
 * and the logged-in user is read back through the SAL UserManager.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.crowd.model.user.User;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's login: the user name in the session attribute that the host reads the logged-in user from. The product
 * classes give their login and logout pages (paths below the context path).
 */
public abstract class AbstractAuthenticationService implements AuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractAuthenticationService.class);
    /**
     * Returned by getDestinationUrlParameterName for every product, since no subclass overrides
     * it.
     */
    private static final String DESTINATION_PARAMETER = "os_destination";

    private final DirectoryAdapter directoryAdapter;
    private final UserManager userManager;
    /**
     * Exact paths after the context path; a trailing slash or an extra segment does not match.
     */
    private final Set<String> loginPaths;
    private final Set<String> logoutPaths;
    private final Set<String> sdLogoutPaths;

    protected AbstractAuthenticationService(final DirectoryAdapter directoryAdapter, final UserManager userManager, final Set<String> loginPaths,
                                            final Set<String> logoutPaths, final Set<String> sdLogoutPaths) {
        this.directoryAdapter = directoryAdapter;
        this.userManager = userManager;
        this.loginPaths = loginPaths;
        this.logoutPaths = logoutPaths;
        this.sdLogoutPaths = sdLogoutPaths;
    }

    /**
     * Called after the user was found active, before he is logged in.
     */
    protected void beforeLogin(@Nonnull final String username) {
    }

    @Override
    public boolean isLoginUrl(@Nonnull final HttpServletRequest request) {
        return loginPaths.contains(path(request));
    }

    @Override
    public boolean isLogoutUrl(@Nonnull final HttpServletRequest request) {
        return logoutPaths.contains(path(request));
    }

    @Override
    public boolean isSdLogoutUrl(@Nonnull final HttpServletRequest request) {
        return sdLogoutPaths.contains(path(request));
    }

    @Nonnull
    @Override
    public String getDestinationUrlParameterName() {
        return DESTINATION_PARAMETER;
    }

    @Nullable
    @Override
    public String getLoggedInUsername(@Nonnull final HttpServletRequest request) {
        final UserProfile user = userManager.getRemoteUser(request);
        return user == null ? null : user.getUsername();
    }

    @Nonnull
    @Override
    public AuthenticationResult injectAuthentication(@Nonnull final AuthenticationInformation authenticationInformation, @Nullable final Object configuration,
                                                     @Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response) {
        // A null user (no active directory holds the name) and an inactive user both give FAILED,
        // and the session is left untouched.
        final User user = directoryAdapter.findUser(authenticationInformation.getUsername());
        if (user == null || !user.isActive()) {
            return AuthenticationResult.builder()
                    .outcome(AuthenticationResult.Outcome.FAILED)
                    .message("User " + authenticationInformation.getUsername() + (user == null ? " not found" : " is inactive"))
                    .authenticationInformation(authenticationInformation)
                    .build();
        }
        // The hook runs only for users found active, before the session changes, so a subclass
        // hears of the login before it takes effect.
        beforeLogin(user.getName());
        if (request.getSession(false) != null) {
            // a session from before the login gets a new id, so that no one who knew the old one shares the login
            request.changeSessionId();
        }
        // The stored name is the one the directory returns, not the requested one, and the same
        // name goes into the result.
        request.getSession(true).setAttribute(UserManager.SESSION_USER, user.getName());
        logger.debug("Logged in user {}", user.getName());
        return AuthenticationResult.builder()
                .outcome(AuthenticationResult.Outcome.SUCCESS)
                .message("User " + user.getName() + " logged in")
                .authenticationInformation(AuthenticationInformation.builder().username(user.getName()).build())
                .build();
    }

    @Nonnull
    @Override
    public String getRedirectURL(final boolean allowExternal, @Nullable final String destination, @Nonnull final String fallback) {
        // Null and empty destinations both give the fallback.
        if (destination == null || destination.isEmpty()) {
            return fallback;
        }
        // && binds tighter than ||, so allowExternal alone accepts anything. Without it,
        // "/browse/X" passes, while "//other.host/x" and "/\other.host" are refused, since
        // browsers read them as links to another host.
        if (allowExternal || destination.startsWith("/") && !destination.startsWith("//") && !destination.startsWith("/\\")) {
            return destination;
        }
        logger.warn("Not redirecting to {}, it is not a path on this host", destination);
        return fallback;
    }

    @Override
    public boolean logout(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response) {
        final HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        // Read before invalidate, because an invalidated session's attributes can no longer be
        // read; a session without the attribute is still invalidated but reports false.
        final boolean loggedIn = session.getAttribute(UserManager.SESSION_USER) != null;
        session.invalidate();
        return loggedIn;
    }

    private static String path(final HttpServletRequest request) {
        // Cuts off the context path by its length, without decoding. For example, context "/jira"
        // and URI "/jira/login.jsp" give "/login.jsp".
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
