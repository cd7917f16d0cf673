// Stand-in for Service Desk's parameters of an organisation added to a service desk.
package com.atlassian.servicedesk.api.organization;

public class OrganizationServiceDeskUpdateParameters {

    final CustomerOrganization organization;
    final int serviceDeskId;

    private OrganizationServiceDeskUpdateParameters(final CustomerOrganization organization, final int serviceDeskId) {
        this.organization = organization;
        this.serviceDeskId = serviceDeskId;
    }

    public static class Builder {

        private CustomerOrganization organization;
        private int serviceDeskId;

        Builder() {
        }

        public Builder organization(final CustomerOrganization organization) {
            this.organization = organization;
            return this;
        }

        public Builder serviceDeskId(final int serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        public OrganizationServiceDeskUpdateParameters build() {
            return new OrganizationServiceDeskUpdateParameters(organization, serviceDeskId);
        }
    }
}
