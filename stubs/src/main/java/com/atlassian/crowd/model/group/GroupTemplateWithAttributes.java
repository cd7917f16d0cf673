// Stand-in for the host's Crowd API: a group with its attributes.
package com.atlassian.crowd.model.group;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class GroupTemplateWithAttributes extends GroupTemplate implements GroupWithAttributes {

    private final Map<String, Set<String>> attributes = new HashMap<>();

    /** A copy of the group, with its attributes if it has any. */
    public GroupTemplateWithAttributes(final Group group) {
        super(group.getName(), group.getDirectoryId());
        if (group instanceof GroupWithAttributes) {
            final GroupWithAttributes withAttributes = (GroupWithAttributes) group;
            withAttributes.getKeys().forEach(key -> setAttribute(key, withAttributes.getValues(key)));
        }
    }

    public void setAttribute(final String key, final Set<String> values) {
        attributes.put(key, new HashSet<>(values));
    }

    public void removeAttribute(final String key) {
        attributes.remove(key);
    }

    @Nullable
    @Override
    public Set<String> getValues(final String key) {
        final Set<String> values = attributes.get(key);
        return values == null ? null : Collections.unmodifiableSet(values);
    }

    @Nullable
    @Override
    public String getValue(final String key) {
        final Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }
}
