// Stand-in for Confluence's content property manager: text properties of content entities, in memory.
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentPropertyManager {

    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public String getTextProperty(final ContentEntityObject entity, final String key) {
        return propertiesOf(entity).get(key);
    }

    public void setTextProperty(final ContentEntityObject entity, final String key, final String value) {
        propertiesOf(entity).put(key, value);
    }

    public void removeProperty(final ContentEntityObject entity, final String key) {
        propertiesOf(entity).remove(key);
    }

    private Map<String, String> propertiesOf(final ContentEntityObject entity) {
        return properties.computeIfAbsent(entity.getId(), id -> new ConcurrentHashMap<>());
    }
}
