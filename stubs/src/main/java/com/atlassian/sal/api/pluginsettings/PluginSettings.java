// Stand-in for SAL's plugin settings: a key-value store held in memory.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(final String key) {
        return values.get(key);
    }

    /**
     * Any value type is kept here; SAL allows only String, List, Map and Properties.
     */
    public Object put(final String key, final Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }

    public Object remove(final String key) {
        return values.remove(key);
    }
}
