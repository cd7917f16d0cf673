// Stand-in for the host's Crowd API: builds restrictions on a property.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public final class Restriction {

    private Restriction() {
    }

    public static <T> PropertyRestriction<T> on(final Property<T> property) {
        return new PropertyRestriction<>(property);
    }

    public static final class PropertyRestriction<T> {

        private final Property<T> property;

        PropertyRestriction(final Property<T> property) {
            this.property = property;
        }

        /**
         * Only two match modes exist in this stub; Crowd's PropertyRestriction also offers
         * startingWith and other modes.
         */
        public TermRestriction<T> containing(final T value) {
            return new TermRestriction<>(property, MatchMode.CONTAINS, value);
        }

        public TermRestriction<T> exactlyMatching(final T value) {
            return new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }
    }
}
