// Stand-in for a Service Desk customer portal.
package com.atlassian.servicedesk.api.portal;

public class Portal {

    private final int id;
    private final String name;

    Portal(final int id, final String name) {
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
