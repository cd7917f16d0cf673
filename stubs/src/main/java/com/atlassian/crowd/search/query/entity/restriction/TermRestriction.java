// Stand-in for the host's Crowd API: a restriction of one property to a value.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class TermRestriction<T> implements SearchRestriction {

    private final Property<T> property;
    private final MatchMode matchMode;
    private final T value;

    public TermRestriction(final Property<T> property, final MatchMode matchMode, final T value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<T> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public T getValue() {
        return value;
    }
}
