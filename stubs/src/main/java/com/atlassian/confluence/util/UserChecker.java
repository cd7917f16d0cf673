// Stand-in for Confluence's licensed user count: the active users allowed to use Confluence (by group or directly)
// against the user limit of the licence.
package com.atlassian.confluence.util;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.stub.InMemoryCrowd;

public class UserChecker {

    private final InMemoryCrowd crowd;
    private final SpacePermissionManager spacePermissionManager;
    private final int maximumUsers;

    /** @param maximumUsers the user limit of the licence, -1 for unlimited */
    public UserChecker(final InMemoryCrowd crowd, final SpacePermissionManager spacePermissionManager, final int maximumUsers) {
        this.crowd = crowd;
        this.spacePermissionManager = spacePermissionManager;
        this.maximumUsers = maximumUsers;
    }

    public int getNumberOfRegisteredUsers() {
        final String permission = SpacePermissionManager.USE_CONFLUENCE_PERMISSION;
        int count = 0;
        for (final User user : crowd.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(Integer.MAX_VALUE))) {
            if (user.isActive() && (spacePermissionManager.getUsersWithGlobalPermission(permission).contains(user.getName())
                    || spacePermissionManager.getGroupsWithGlobalPermission(permission).stream()
                            .anyMatch(group -> crowd.isUserMemberOfGroup(user.getName(), group)))) {
                count++;
            }
        }
        return count;
    }

    public int getMaximumUsers() {
        return maximumUsers;
    }

    public boolean isUnlimitedUserLicense() {
        return maximumUsers < 0;
    }
}
