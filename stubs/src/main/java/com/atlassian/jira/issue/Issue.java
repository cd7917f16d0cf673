// Stand-in for a Jira issue of a project.
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

public class Issue {

    private final Long id;
    private final Project project;

    Issue(final Long id, final Project project) {
        this.id = id;
        this.project = project;
    }

    public Long getId() {
        return id;
    }

    public Project getProjectObject() {
        return project;
    }
}
