// Stand-in for the host's Crowd API: the searchable fields of users.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {

    /**
     * Only four of Crowd's user keys exist here; firstName, lastName and externalId are among
     * those absent.
     */
    public static final Property<String> USERNAME = property("name", String.class);
    public static final Property<String> EMAIL = property("email", String.class);
    public static final Property<String> DISPLAY_NAME = property("displayName", String.class);
    public static final Property<Boolean> ACTIVE = property("active", Boolean.class);

    private UserTermKeys() {
    }

    private static <T> Property<T> property(final String name, final Class<T> type) {
        return new Property<T>() {
            @Override
            public String getPropertyName() {
                return name;
            }

            @Override
            public Class<T> getPropertyType() {
                return type;
            }
        };
    }
}
