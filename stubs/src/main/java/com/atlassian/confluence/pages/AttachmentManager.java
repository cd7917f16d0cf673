// Stand-in for Confluence's attachment manager: the attachments of each content entity with their data, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentManager {

    private final Map<Attachment, byte[]> attachments = new ConcurrentHashMap<>();

    public List<Attachment> getLatestVersionsOfAttachments(final ContentEntityObject entity) {
        final List<Attachment> result = new ArrayList<>();
        for (final Attachment attachment : attachments.keySet()) {
            if (attachment.getContainer().getId() == entity.getId()) {
                result.add(attachment);
            }
        }
        return result;
    }

    /**
     * previousVersion is ignored here, so an older version stays stored and is still listed by
     * getLatestVersionsOfAttachments, unlike Confluence.
     */
    public void saveAttachment(final Attachment attachment, final Attachment previousVersion, final InputStream data) throws IOException {
        if (attachment.getContainer() == null) {
            throw new IOException("Attachment " + attachment.getFileName() + " has no container");
        }
        attachments.put(attachment, data.readAllBytes());
    }

    public void removeAttachmentFromServer(final Attachment attachment) {
        attachments.remove(attachment);
    }
}
