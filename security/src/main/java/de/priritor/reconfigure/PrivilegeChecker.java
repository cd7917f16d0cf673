package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether the user of a request, as the host's login knows it, may do what the request asks.
 */
@Named
public class PrivilegeChecker {

    private final UserManager userManager;
    private final PrivilegeFactory privilegeFactory;

    @Inject
    public PrivilegeChecker(@ComponentImport final UserManager userManager) {
        this.userManager = userManager;
        // Built here rather than injected, so its predicates ask the same UserManager as the
        // checks do.
        this.privilegeFactory = new PrivilegeFactory(userManager);
    }

    @Nonnull
    public PrivilegeFactory getPrivilegeFactory() {
        return privilegeFactory;
    }

    /**
     * @return the logged-in user
     * @throws InsufficientUserPrivilegeException if no one is logged in or the user lacks the privilege
     */
    @Nonnull
    public UserProfile checkPrivileges(@Nonnull final HttpServletRequest request, @Nonnull final Predicate<UserProfile> requiredPrivilege)
            throws InsufficientUserPrivilegeException {
        final UserProfile userProfile = userManager.getRemoteUser(request);
        // No remote user means no login; the false flag makes the mapper answer 401 rather than
        // 403.
        if (userProfile == null) {
            throw new InsufficientUserPrivilegeException("You have to log in first", false);
        }
        if (!requiredPrivilege.test(userProfile)) {
            // The username ends up in the response body, since the mapper sends the message.
            throw new InsufficientUserPrivilegeException("User " + userProfile.getUsername() + " does not have the required privileges", true);
        }
        return userProfile;
    }

    @Nonnull
    public UserProfile checkSysAdmin(@Nonnull final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        return checkPrivileges(request, privilegeFactory.isSysadmin());
    }

    /**
     * Web sudo is a fresh login for admin work that only the host can grant; the app has no way to ask the host for it,
     * so a request that requires it is refused (with 401 on the given response).
     */
    public void requireWebSudo(final boolean required, @Nonnull final HttpServletRequest request, @Nullable final HttpServletResponse response)
            throws WebSudoRequiredException {
        if (!required) {
            return;
        }
        // The response may be null; the exception still maps to 401 once it reaches the mapper.
        if (response != null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        throw new WebSudoRequiredException("Web sudo is required for " + request.getRequestURI());
    }

    public static class PrivilegeFactory {

        private final UserManager userManager;

        PrivilegeFactory(final UserManager userManager) {
            this.userManager = userManager;
        }

        /**
         * @return true for a logged-in system administrator
         */
        @Nonnull
        public Predicate<UserProfile> isSysadmin() {
            // The null test keeps the predicate false for no user, even when it is used outside
            // checkPrivileges.
            return userProfile -> userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey());
        }
    }

    /**
     * Passed to getRequiredPrivilege and isWebSudoRequired, which decide per mode who may act.
     */
    public enum AccessMode {
        READ,
        VALIDATE,
        WRITE,
        WRITE_IN_READ_ONLY_MODE,
        READ_PRIVILEGED,
        READ_ANALYTICS
    }
}
