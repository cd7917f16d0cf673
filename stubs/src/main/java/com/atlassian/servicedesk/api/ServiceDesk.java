// Stand-in for a Service Desk: the service desk of a Jira project.
package com.atlassian.servicedesk.api;

public class ServiceDesk {

    private final int id;

    ServiceDesk(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
