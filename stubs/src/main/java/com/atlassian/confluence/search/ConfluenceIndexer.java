// Stand-in for Confluence's indexer: remembers which content entities were (re-)indexed.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfluenceIndexer {

    private final Set<Long> indexed = ConcurrentHashMap.newKeySet();

    public void index(final ContentEntityObject entity) {
        indexed.add(entity.getId());
    }

    public boolean isIndexed(final ContentEntityObject entity) {
        return indexed.contains(entity.getId());
    }
}
