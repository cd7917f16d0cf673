// Stand-in for the host's Crowd API: a search for users or groups.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

import javax.annotation.Nullable;

public class EntityQuery<T> implements Query<T> {

    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    public EntityQuery(final Class<T> returnType, final EntityDescriptor entityDescriptor,
                       @Nullable final SearchRestriction searchRestriction, final int startIndex, final int maxResults) {
        // This stub checks no argument, unlike Crowd, which rejects a negative startIndex and a
        // maxResults that is neither positive nor ALL_RESULTS (-1).
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    /** The condition the entities must meet, or null for all entities. */
    @Nullable
    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }
}
