// Stand-in for a Confluence attachment: a file attached to a content entity.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment {

    /**
     * Version, media type, version comment and file size have only setters here and are read only
     * by toString, unlike Confluence's Attachment, which has getters for them.
     */
    private int version;
    private String mediaType;
    private String fileName;
    private String versionComment;
    private long fileSize;
    private ContentEntityObject container;

    public void setVersion(final int version) {
        this.version = version;
    }

    public void setMediaType(final String mediaType) {
        this.mediaType = mediaType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setVersionComment(final String versionComment) {
        this.versionComment = versionComment;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(final ContentEntityObject container) {
        this.container = container;
    }

    @Override
    public String toString() {
        return fileName + " v" + version + " (" + mediaType + ", " + fileSize + " bytes, " + versionComment + ")";
    }
}
