// Stand-in for Jira's application role: an application, the groups whose members may use it, and its seats.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public class ApplicationRole {

    private final ApplicationKey key;
    private final Set<String> groups;
    private final int numberOfSeats;

    public ApplicationRole(final ApplicationKey key, final Set<String> groups) {
        this(key, groups, -1);
    }

    /** @param numberOfSeats the seats of the licence, -1 for unlimited */
    public ApplicationRole(final ApplicationKey key, final Set<String> groups, final int numberOfSeats) {
        this.key = key;
        this.groups = groups;
        this.numberOfSeats = numberOfSeats;
    }

    public ApplicationKey getKey() {
        return key;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public int getNumberOfSeats() {
        return numberOfSeats;
    }
}
