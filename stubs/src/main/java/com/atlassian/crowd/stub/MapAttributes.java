// Plumbing shared by the Crowd stand-ins' user and group templates: their attributes, kept in a map.
package com.atlassian.crowd.stub;

import com.atlassian.crowd.embedded.api.Attributes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Implements Crowd's Attributes reads over one map that the implementer supplies; setAttribute
 * stores a copy of the values, and getValue returns the first value the set's iterator yields.
 */
public interface MapAttributes extends Attributes {

    /** The map that holds the attributes. */
    Map<String, Set<String>> attributeMap();

    default void setAttribute(final String key, final Set<String> values) {
        attributeMap().put(key, new HashSet<>(values));
    }

    default void removeAttribute(final String key) {
        attributeMap().remove(key);
    }

    @Nullable
    @Override
    default Set<String> getValues(final String key) {
        final Set<String> values = attributeMap().get(key);
        return values == null ? null : Collections.unmodifiableSet(values);
    }

    @Nullable
    @Override
    default String getValue(final String key) {
        final Set<String> values = attributeMap().get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    default Set<String> getKeys() {
        return Collections.unmodifiableSet(attributeMap().keySet());
    }

    @Override
    default boolean isEmpty() {
        return attributeMap().isEmpty();
    }
}
