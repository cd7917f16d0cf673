// Stand-in for Jira's user manager: the users of the Crowd store, each with its lower-case name as user key.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

import javax.annotation.Nullable;

public class UserManager {

    private final InMemoryCrowd crowd;

    public UserManager(final InMemoryCrowd crowd) {
        this.crowd = crowd;
    }

    @Nullable
    public ApplicationUser getUserByKey(@Nullable final String key) {
        // The key is looked up as a user name, unlike Jira, where the key of a renamed or newer
        // user can differ from its name.
        return getUserByName(key);
    }

    @Nullable
    public ApplicationUser getUserByName(@Nullable final String name) {
        final User user = name == null ? null : crowd.getUser(name);
        return user == null ? null : toApplicationUser(user);
    }

    @Nullable
    public ApplicationUser findUserInDirectory(final String name, final Long directoryId) {
        try {
            return toApplicationUser(crowd.findUserByName(directoryId, name));
        } catch (final DirectoryNotFoundException | UserNotFoundException e) {
            return null;
        }
    }

    private ApplicationUser toApplicationUser(final User user) {
        return new ApplicationUser(user.getName().toLowerCase(Locale.ENGLISH), user);
    }
}
