// Stand-in for Confluence's user accessor: the users of the Crowd store, each with its lower-case name as user key,
// and their profile pictures.
package com.atlassian.confluence.user;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * A user without an own picture, or whose picture attachment was removed, has the default picture {@code default.svg}.
 * Setting a picture needs an acting user ({@link AuthenticatedUserThreadLocal}) and a saved attachment.
 */
public class UserAccessor {

    private static final Attachment DEFAULT_PICTURE = new Attachment();

    static {
        DEFAULT_PICTURE.setFileName("default.svg");
    }

    private final CrowdService crowdService;
    private final AttachmentManager attachmentManager;
    private final Map<UserKey, Attachment> profilePictures = new ConcurrentHashMap<>();

    public UserAccessor(final CrowdService crowdService, final AttachmentManager attachmentManager) {
        this.crowdService = crowdService;
        this.attachmentManager = attachmentManager;
    }

    @Nullable
    public ConfluenceUser getUserByName(final String name) {
        final User user = crowdService.getUser(name);
        // The user key is the lower-case name in this stub, while Confluence gives each user a
        // generated key that stays the same when the user is renamed.
        return user == null ? null : new ConfluenceUser(new UserKey(user.getName().toLowerCase(Locale.ROOT)), user.getName());
    }

    @Nullable
    public ConfluenceUser getUserByKey(final UserKey key) {
        return getUserByName(key.getStringValue());
    }

    @Nullable
    public ConfluenceUser getExistingUserByKey(final UserKey key) {
        return getUserByKey(key);
    }

    public void setUserProfilePicture(final ConfluenceUser user, final Attachment picture) {
        if (AuthenticatedUserThreadLocal.get() == null) {
            throw new IllegalStateException("No user is logged in to set the profile picture of " + user.getName());
        }
        if (!isSaved(picture)) {
            throw new IllegalArgumentException("Attachment " + picture.getFileName() + " is not saved");
        }
        profilePictures.put(user.getKey(), picture);
    }

    public ProfilePictureInfo getUserProfilePicture(final ConfluenceUser user) {
        final Attachment picture = profilePictures.get(user.getKey());
        return new ProfilePictureInfo(picture != null && isSaved(picture) ? picture : DEFAULT_PICTURE);
    }

    private boolean isSaved(final Attachment attachment) {
        return attachment.getContainer() != null
               && attachmentManager.getLatestVersionsOfAttachments(attachment.getContainer()).contains(attachment);
    }
}
