// Stand-in for the OpenSymphony property set behind Jira's user properties: string properties in a map.
package com.opensymphony.module.propertyset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertySet {

    public static final int STRING = 5;

    private final Map<String, String> strings = new ConcurrentHashMap<>();

    /**
     * Holds strings only; other types never give keys.
     */
    public Collection getKeys(final int type) {
        return type == STRING ? new ArrayList<>(strings.keySet()) : Collections.emptyList();
    }

    public String getString(final String key) {
        return strings.get(key);
    }

    public void setString(final String key, final String value) {
        strings.put(key, value);
    }

    public void remove(final String key) {
        strings.remove(key);
    }
}
