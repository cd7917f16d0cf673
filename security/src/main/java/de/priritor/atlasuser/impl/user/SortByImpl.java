/*
 * Sort order for user searches: an attribute name plus a direction, where the literal ATTR_NAME
 * marks sorting by name.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.SortBy;

public class SortByImpl implements SortBy {

    private final boolean ascending;
    private final String attributeName;

    public SortByImpl(String attributeName, boolean ascending) {
        this.ascending = ascending;
        this.attributeName = attributeName;
    }

    @Override
    public boolean isByName() {
        // Exact, case-sensitive match; a null attributeName throws NullPointerException.
        return attributeName.equals("ATTR_NAME");
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }
}
