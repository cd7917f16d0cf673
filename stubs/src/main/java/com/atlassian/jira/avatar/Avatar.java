// Stand-in for a Jira avatar: an image file of an owner.
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconType;

/**
 * Jira's Avatar is an interface that also exposes its owner, unlike this class.
 */
public class Avatar {

    private final Long id;
    private final String fileName;
    private final IconType iconType;
    private final String owner;

    Avatar(final Long id, final String fileName, final IconType iconType, final String owner) {
        this.id = id;
        this.fileName = fileName;
        this.iconType = iconType;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    boolean isOwnedBy(final IconType type, final String ownerId) {
        return iconType == type && ownerId.equals(owner);
    }
}
