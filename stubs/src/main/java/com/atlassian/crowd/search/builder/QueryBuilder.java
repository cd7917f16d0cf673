// Stand-in for the host's Crowd API: builds entity and membership queries.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(final Class<T> returnType, final EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static <T> EntityQuery<T> queryFor(final Class<T> returnType, final EntityDescriptor entity,
                                              final SearchRestriction restriction, final int startIndex, final int maxResults) {
        return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
    }

    public static class PartialEntityQuery<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private SearchRestriction restriction;
        private int startIndex;

        PartialEntityQuery(final Class<T> returnType, final EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQuery<T> with(final SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(final int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(final int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }

        public PartialMembershipQuery<T> childrenOf(final EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, true, entity, entityToMatch);
        }

        public PartialMembershipQuery<T> parentsOf(final EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, false, entity, entityToMatch);
        }
    }

    public static class PartialMembershipQuery<T> {

        private final Class<T> returnType;
        private final boolean findChildren;
        private final EntityDescriptor entityToReturn;
        private final EntityDescriptor entityToMatch;
        private final Set<String> names = new LinkedHashSet<>();

        PartialMembershipQuery(final Class<T> returnType, final boolean findChildren,
                               final EntityDescriptor entityToReturn, final EntityDescriptor entityToMatch) {
            this.returnType = returnType;
            this.findChildren = findChildren;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
        }

        public PartialMembershipQuery<T> withName(final String name) {
            names.add(name);
            return this;
        }

        public PartialMembershipQuery<T> withNames(final String... names) {
            this.names.addAll(Arrays.asList(names));
            return this;
        }

        public MembershipQuery<T> returningAtMost(final int maxResults) {
            // The start index is fixed at 0 in this stub, unlike Crowd, whose
            // PartialMembershipQuery also offers startingAt.
            return new MembershipQuery<>(returnType, findChildren, entityToReturn, entityToMatch, names, 0, maxResults);
        }
    }
}
