// Stand-in for Service Desk's parameters of users added to an organisation.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public class UsersOrganizationUpdateParameters {

    final CustomerOrganization organization;
    final Set<ApplicationUser> users;

    private UsersOrganizationUpdateParameters(final CustomerOrganization organization, final Set<ApplicationUser> users) {
        this.organization = organization;
        this.users = users;
    }

    public static class Builder {

        private CustomerOrganization organization;
        private Set<ApplicationUser> users;

        Builder() {
        }

        public Builder organization(final CustomerOrganization organization) {
            this.organization = organization;
            return this;
        }

        public Builder users(final Set<ApplicationUser> users) {
            this.users = users;
            return this;
        }

        public UsersOrganizationUpdateParameters build() {
            return new UsersOrganizationUpdateParameters(organization, users);
        }
    }
}
