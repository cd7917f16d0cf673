// Stand-in for SAL: the key of a user.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {

    private final String userKey;

    public UserKey(final String userKey) {
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof UserKey && Objects.equals(userKey, ((UserKey) other).userKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userKey);
    }

    @Override
    public String toString() {
        return userKey;
    }
}
