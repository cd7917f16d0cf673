// Stand-in for the Communardo user profile app's service of profile values: the value of each element per user key.
package de.communardo.atlassian.plugins.userprofile.external.api.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class UppProfileElementDataManager {

    private final Map<String, Map<Integer, String>> values = new ConcurrentHashMap<>();

    @Nullable
    public String getValue(final String userKey, final int elementId) {
        return valuesOf(userKey).get(elementId);
    }

    public void setValue(final String userKey, final int elementId, final String value) {
        valuesOf(userKey).put(elementId, value);
    }

    public void removeValue(final String userKey, final int elementId) {
        valuesOf(userKey).remove(elementId);
    }

    private Map<Integer, String> valuesOf(final String userKey) {
        return values.computeIfAbsent(userKey, key -> new ConcurrentHashMap<>());
    }
}
