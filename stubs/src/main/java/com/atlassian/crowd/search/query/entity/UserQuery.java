// Stand-in for the host's Crowd API: a search for users.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public class UserQuery<T> extends EntityQuery<T> {

    public UserQuery(final Class<T> returnType, final SearchRestriction searchRestriction, final int startIndex, final int maxResults) {
        super(returnType, EntityDescriptor.user(), searchRestriction, startIndex, maxResults);
    }
}
