// Stand-in for Jira's static component accessor: hands out the host's components through a lookup the host sets.
package com.atlassian.jira.component;

import java.util.function.Function;

public final class ComponentAccessor {

    private static volatile Function<Class<?>, Object> lookup = type -> null;

    private ComponentAccessor() {
    }

    /** Set by the host: answers the component of a type, or null when there is none. */
    public static void initialise(final Function<Class<?>, Object> componentLookup) {
        lookup = componentLookup;
    }

    public static <T> T getOSGiComponentInstanceOfType(final Class<T> type) {
        return type.cast(lookup.apply(type));
    }
}
