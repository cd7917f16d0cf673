// Stand-in for Confluence's user: a Crowd user with its Confluence user key.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUser {

    private final UserKey key;
    private final String name;

    ConfluenceUser(final UserKey key, final String name) {
        this.key = key;
        this.name = name;
    }

    public UserKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
