// Stand-in for Jira's application role manager: the roles of the host, and of a user by its groups in the Crowd store.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ApplicationRoleManager {

    private final InMemoryCrowd crowd;
    private final List<ApplicationRole> roles;

    public ApplicationRoleManager(final InMemoryCrowd crowd, final ApplicationRole... roles) {
        this.crowd = crowd;
        this.roles = Arrays.asList(roles);
    }

    public Set<ApplicationRole> getRoles() {
        return new HashSet<>(roles);
    }

    public Set<ApplicationRole> getRolesForUser(final ApplicationUser user) {
        return roles.stream()
                .filter(role -> role.getGroups().stream().anyMatch(group -> crowd.isUserMemberOfGroup(user.getUsername(), group)))
                .collect(Collectors.toSet());
    }

    /** The seats of the role not taken by its active users: -1 for unlimited seats, 0 for a role the host lacks. */
    public int getRemainingSeats(final ApplicationKey key) {
        for (final ApplicationRole role : roles) {
            if (role.getKey().equals(key)) {
                if (role.getNumberOfSeats() < 0) {
                    return -1;
                }
                int taken = 0;
                for (final User user : crowd.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(Integer.MAX_VALUE))) {
                    if (user.isActive() && role.getGroups().stream().anyMatch(group -> crowd.isUserMemberOfGroup(user.getName(), group))) {
                        taken++;
                    }
                }
                return role.getNumberOfSeats() - taken;
            }
        }
        return 0;
    }
}
