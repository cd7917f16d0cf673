// Stand-in for Confluence's user details manager: the profile fields (by profile group) and their values per user.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDetailsManager {

    private final Map<String, List<String>> profileKeysByGroup = new LinkedHashMap<>();
    private final Map<UserKey, Map<String, String>> properties = new ConcurrentHashMap<>();

    public UserDetailsManager() {
        profileKeysByGroup.put("personal", Arrays.asList("phone", "im", "website"));
        profileKeysByGroup.put("business", Arrays.asList("position", "department", "location"));
    }

    public List<String> getProfileGroups() {
        return new ArrayList<>(profileKeysByGroup.keySet());
    }

    public List<String> getProfileKeys(final String group) {
        return profileKeysByGroup.getOrDefault(group, Collections.emptyList());
    }

    public String getStringProperty(final ConfluenceUser user, final String key) {
        return propertiesOf(user).get(key);
    }

    public void setStringProperty(final ConfluenceUser user, final String key, final String value) {
        propertiesOf(user).put(key, value);
    }

    public void removeProperty(final ConfluenceUser user, final String key) {
        propertiesOf(user).remove(key);
    }

    private Map<String, String> propertiesOf(final ConfluenceUser user) {
        return properties.computeIfAbsent(user.getKey(), key -> new ConcurrentHashMap<>());
    }
}
