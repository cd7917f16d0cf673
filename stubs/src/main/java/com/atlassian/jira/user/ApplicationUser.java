// Stand-in for Jira's user: a Crowd user with its Jira user key.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/**
 * Jira's ApplicationUser is an interface, not a class.
 */
public class ApplicationUser {

    private final String key;
    private final User user;

    public ApplicationUser(final String key, final User user) {
        this.key = key;
        this.user = user;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return user.getName();
    }

    public String getName() {
        return user.getName();
    }

    public long getDirectoryId() {
        return user.getDirectoryId();
    }

    public boolean isActive() {
        return user.isActive();
    }
}
