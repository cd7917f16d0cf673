// Stand-in for a Jira project.
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

public class Project {

    private final String key;
    private final String name;
    private final ProjectTypeKey projectTypeKey;
    private volatile boolean archived;

    Project(final String key, final String name, final ProjectTypeKey projectTypeKey) {
        this.key = key;
        this.name = name;
        this.projectTypeKey = projectTypeKey;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ProjectTypeKey getProjectTypeKey() {
        return projectTypeKey;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Jira's Project is a read-only interface, and this setter exists only here.
     */
    public void setArchived(final boolean archived) {
        this.archived = archived;
    }
}
