// Stand-in for the host's Crowd API: a group to create.
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {

    private final String name;
    private final long directoryId;

    public GroupTemplate(final String name, final long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public int compareTo(final com.atlassian.crowd.embedded.api.Group other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.getName());
    }

    @Override
    public String toString() {
        return name + " (directory " + directoryId + ")";
    }
}
