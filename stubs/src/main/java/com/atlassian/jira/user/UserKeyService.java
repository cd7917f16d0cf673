// Stand-in for Jira's user key service: the key of a user name.
package com.atlassian.jira.user;

import com.atlassian.jira.user.util.UserManager;

import javax.annotation.Nullable;

public class UserKeyService {

    private final UserManager userManager;

    public UserKeyService(final UserManager userManager) {
        this.userManager = userManager;
    }

    @Nullable
    public String getKeyForUsername(final String username) {
        final ApplicationUser user = userManager.getUserByName(username);
        return user == null ? null : user.getKey();
    }
}
