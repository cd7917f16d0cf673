// Stand-in for Jira's user property manager: one in-memory property set per user key.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserPropertyManager {

    private final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();

    public PropertySet getPropertySet(final ApplicationUser user) {
        return propertySets.computeIfAbsent(user.getKey(), key -> new PropertySet());
    }
}
