// Stand-in for Jira's avatar manager: the stored avatar images in memory.
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class AvatarManager {

    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, Avatar> avatars = new ConcurrentHashMap<>();

    /**
     * contentType, image and selection are ignored and nothing is written to disk, unlike Jira,
     * which reads the image stream and stores the cropped file.
     */
    public Avatar create(final String fileName, final String contentType, final IconType iconType, final IconOwningObjectId owner,
                         final InputStream image, final Object selection) throws IOException {
        final Avatar avatar = new Avatar(ids.incrementAndGet(), fileName, iconType, owner.getId());
        avatars.put(avatar.getId(), avatar);
        return avatar;
    }

    public Collection<Avatar> getCustomAvatarsForOwner(final IconType iconType, final String ownerId) {
        return avatars.values().stream().filter(avatar -> avatar.isOwnedBy(iconType, ownerId)).collect(Collectors.toList());
    }

    public boolean delete(final Long avatarId) {
        return avatars.remove(avatarId) != null;
    }

    Avatar getById(final Long avatarId) {
        return avatarId == null ? null : avatars.get(avatarId);
    }
}
