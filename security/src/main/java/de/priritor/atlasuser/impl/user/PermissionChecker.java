/*
 * Answers admin questions about a user given by username. Each check looks the name up as a
 * profile through the SAL user manager, then asks the manager about that profile's user key.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether a user is an administrator or a system administrator of the host.
 */
@Component
public class PermissionChecker {

    private final UserManager userManager;

    @Autowired
    public PermissionChecker(@ComponentImport final UserManager userManager) {
        this.userManager = userManager;
    }

    public boolean isAdmin(@Nonnull final String username) {
        final UserProfile userProfile = userManager.getUserProfile(username);
        // An unknown username has no profile and so gives false. No null key is passed on to the
        // manager.
        return userProfile != null && userManager.isAdmin(userProfile.getUserKey());
    }

    public boolean isSysAdmin(@Nonnull final String username) {
        final UserProfile userProfile = userManager.getUserProfile(username);
        return userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey());
    }
}
