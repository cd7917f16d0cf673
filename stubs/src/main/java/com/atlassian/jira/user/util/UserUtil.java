// Stand-in for Jira's user util: the system administrators (members of the system admin group in the Crowd store) and
// the administrators (members of the admin group, and the system administrators).
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class UserUtil {

    private final InMemoryCrowd crowd;
    private final UserManager userManager;
    private final String adminGroup;
    private final String systemAdminGroup;

    public UserUtil(final InMemoryCrowd crowd, final UserManager userManager, final String adminGroup, final String systemAdminGroup) {
        this.crowd = crowd;
        this.userManager = userManager;
        this.adminGroup = adminGroup;
        this.systemAdminGroup = systemAdminGroup;
    }

    public Collection<ApplicationUser> getJiraSystemAdministrators() {
        return membersOf(systemAdminGroup);
    }

    public Collection<ApplicationUser> getJiraAdministrators() {
        return membersOf(adminGroup, systemAdminGroup);
    }

    /**
     * Administrators are the members of the groups passed to the constructor, while Jira finds
     * them through the groups holding the administer and system-administer global permissions.
     */
    private List<ApplicationUser> membersOf(final String... groups) {
        final List<ApplicationUser> members = new ArrayList<>();
        for (final User user : crowd.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(Integer.MAX_VALUE))) {
            if (Arrays.stream(groups).anyMatch(group -> crowd.isUserMemberOfGroup(user.getName(), group))) {
                members.add(userManager.getUserByName(user.getName()));
            }
        }
        return members;
    }
}
