// Stand-in for Service Desk's parameters of a new organisation.
package com.atlassian.servicedesk.api.organization;

public class CreateOrganizationParameters {

    final String name;

    private CreateOrganizationParameters(final String name) {
        this.name = name;
    }

    public static class Builder {

        private String name;

        Builder() {
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public CreateOrganizationParameters build() {
            return new CreateOrganizationParameters(name);
        }
    }
}
