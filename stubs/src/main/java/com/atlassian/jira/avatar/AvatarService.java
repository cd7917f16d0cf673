// Stand-in for Jira's avatar service: the avatar chosen for each user, the default avatar when none (or a deleted one) is set.
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarService {

    private static final Avatar DEFAULT_AVATAR = new Avatar(10122L, "Avatar-default.svg", IconType.USER_ICON_TYPE, "");

    private final AvatarManager avatarManager;
    private final Map<String, Long> userAvatars = new ConcurrentHashMap<>();

    public AvatarService(final AvatarManager avatarManager) {
        this.avatarManager = avatarManager;
    }

    public Avatar getAvatar(final ApplicationUser remoteUser, final ApplicationUser avatarUser) {
        final Avatar avatar = avatarManager.getById(userAvatars.get(avatarUser.getKey()));
        return avatar == null ? DEFAULT_AVATAR : avatar;
    }

    /**
     * remoteUser is ignored; Jira checks it may change this avatar.
     */
    public void setCustomUserAvatar(final ApplicationUser remoteUser, final ApplicationUser user, final Long avatarId) {
        userAvatars.put(user.getKey(), avatarId);
    }
}
