// Stand-in for Confluence's content entity: a piece of content with an id, owning properties and attachments.
package com.atlassian.confluence.core;

public class ContentEntityObject {

    private final long id;

    protected ContentEntityObject(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
