// Stand-in for Jira's id of the object that owns an icon (for a user avatar: the user key).
package com.atlassian.jira.icon;

public final class IconOwningObjectId {

    private final String id;

    public IconOwningObjectId(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
