// Stand-in for Confluence's profile picture information: the picture file of a user.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.pages.Attachment;

public class ProfilePictureInfo {

    private final Attachment attachment;

    public ProfilePictureInfo(final Attachment attachment) {
        this.attachment = attachment;
    }

    public String getFileName() {
        return attachment.getFileName();
    }
}
