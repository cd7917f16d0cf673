// Stand-in for the host's Crowd API: a mutable user with its attributes.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.stub.MapAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserTemplateWithAttributes extends UserTemplate implements UserWithAttributes, MapAttributes {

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

    @Override
    public Map<String, Set<String>> attributeMap() {
        return attributes;
    }
}
