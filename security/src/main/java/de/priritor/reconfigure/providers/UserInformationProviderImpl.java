/*
 * Turns a user profile into an ordered map of name, key and admin flags, asking the user manager
 * for both flags on every call.
 */
package de.priritor.reconfigure.providers;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.api.UserInformationProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class UserInformationProviderImpl implements UserInformationProvider {

    private final UserManager userManager;

    @Inject
    public UserInformationProviderImpl(@ComponentImport final UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public Map<String, Object> getUserInformation(@Nullable final UserProfile userProfile) {
        // No user gives an empty map rather than null, so callers need no null check; the empty
        // map cannot be modified.
        if (userProfile == null) {
            return Collections.emptyMap();
        }
        final Map<String, Object> information = new LinkedHashMap<>();
        information.put("username", userProfile.getUsername());
        information.put("userKey", userProfile.getUserKey().getStringValue());
        // Both admin checks go by the user key, not the username.
        information.put("admin", userManager.isAdmin(userProfile.getUserKey()));
        information.put("systemAdmin", userManager.isSystemAdmin(userProfile.getUserKey()));
        return information;
    }
}
