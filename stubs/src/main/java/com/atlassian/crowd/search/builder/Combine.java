// Stand-in for the host's Crowd API: combines restrictions.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;

import java.util.Arrays;
import java.util.Collection;

public final class Combine {

    private Combine() {
    }

    public static BooleanRestriction anyOf(final SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.OR, Arrays.asList(restrictions));
    }

    public static BooleanRestriction allOf(final Collection<SearchRestriction> restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.AND, restrictions);
    }
}
