// Stand-in for a Service Desk customer organisation.
package com.atlassian.servicedesk.api.organization;

public class CustomerOrganization {

    private final int id;
    private final String name;

    CustomerOrganization(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
