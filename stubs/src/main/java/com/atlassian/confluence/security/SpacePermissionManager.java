// Stand-in for Confluence's permission store: the global permissions granted to groups and to single users,
// e.g. USECONFLUENCE, the right to use Confluence.
package com.atlassian.confluence.security;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpacePermissionManager {

    public static final String USE_CONFLUENCE_PERMISSION = "USECONFLUENCE";

    private final Map<String, Set<String>> groupsByPermission = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> usersByPermission = new ConcurrentHashMap<>();

    public void grantGlobalPermissionToGroup(final String permission, final String groupName) {
        groupsByPermission.computeIfAbsent(permission, p -> ConcurrentHashMap.newKeySet()).add(groupName);
    }

    public void grantGlobalPermissionToUser(final String permission, final String username) {
        usersByPermission.computeIfAbsent(permission, p -> ConcurrentHashMap.newKeySet()).add(username);
    }

    public Set<String> getGroupsWithGlobalPermission(final String permission) {
        return Collections.unmodifiableSet(groupsByPermission.getOrDefault(permission, Collections.emptySet()));
    }

    public Set<String> getUsersWithGlobalPermission(final String permission) {
        return Collections.unmodifiableSet(usersByPermission.getOrDefault(permission, Collections.emptySet()));
    }
}
