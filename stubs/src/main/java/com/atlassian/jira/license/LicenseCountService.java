// Stand-in for Jira's licence count service: the active users with access to any application role, counted once
// and kept until the cache is flushed.
package com.atlassian.jira.license;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.jira.application.ApplicationRoleManager;

public class LicenseCountService {

    private final InMemoryCrowd crowd;
    private final ApplicationRoleManager applicationRoleManager;
    private volatile Integer billableUsers;

    public LicenseCountService(final InMemoryCrowd crowd, final ApplicationRoleManager applicationRoleManager) {
        this.crowd = crowd;
        this.applicationRoleManager = applicationRoleManager;
    }

    public int totalBillableUsers() {
        if (billableUsers == null) {
            int count = 0;
            for (final User user : crowd.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(Integer.MAX_VALUE))) {
                if (user.isActive() && applicationRoleManager.getRoles().stream()
                        .anyMatch(role -> role.getGroups().stream().anyMatch(group -> crowd.isUserMemberOfGroup(user.getName(), group)))) {
                    count++;
                }
            }
            billableUsers = count;
        }
        return billableUsers;
    }

    public void flushBillableUsersCache() {
        billableUsers = null;
    }
}
