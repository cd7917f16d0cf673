// Stand-in for Jira's icon types (the owners of avatars).
package com.atlassian.jira.icon;

public final class IconType {

    public static final IconType USER_ICON_TYPE = new IconType();

    private IconType() {
    }
}
