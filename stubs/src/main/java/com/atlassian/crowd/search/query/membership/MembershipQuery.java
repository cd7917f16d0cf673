// Stand-in for the host's Crowd API: a search for the members or the groups of named entities.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;

import java.util.Set;

public class MembershipQuery<T> implements Query<T> {

    private final Class<T> returnType;
    private final boolean findChildren;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final Set<String> entityNamesToMatch;
    private final int startIndex;
    private final int maxResults;

    public MembershipQuery(final Class<T> returnType, final boolean findChildren, final EntityDescriptor entityToReturn,
                           final EntityDescriptor entityToMatch, final Set<String> entityNamesToMatch,
                           final int startIndex, final int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.entityNamesToMatch = entityNamesToMatch;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    /** true: the members of the named groups; false: the groups the named entities belong to. */
    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public Set<String> getEntityNamesToMatch() {
        return entityNamesToMatch;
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
