// Stand-in for SAL: a user as the host's login sees it.
package com.atlassian.sal.api.user;

public class UserProfile {

    private final UserKey userKey;
    private final String username;

    /**
     * Key and username only; SAL's UserProfile also offers full name and email.
     */
    public UserProfile(final UserKey userKey, final String username) {
        this.userKey = userKey;
        this.username = username;
    }

    public UserKey getUserKey() {
        return userKey;
    }

    public String getUsername() {
        return username;
    }
}
