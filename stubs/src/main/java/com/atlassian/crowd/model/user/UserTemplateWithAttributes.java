// Stand-in for the host's Crowd API: a mutable user with its attributes.
package com.atlassian.crowd.model.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class UserTemplateWithAttributes extends UserTemplate implements UserWithAttributes {

    private final Map<String, Set<String>> attributes = new HashMap<>();

    public UserTemplateWithAttributes(final String name, final long directoryId) {
        super(name, directoryId);
    }

    public UserTemplateWithAttributes(final UserWithAttributes user) {
        super(user);
        user.getKeys().forEach(key -> setAttribute(key, user.getValues(key)));
    }

    public void setAttribute(final String key, final String value) {
        setAttribute(key, Collections.singleton(value));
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
