// Stand-in for Jira's project manager: the projects of the host, in creation order.
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {

    private final List<Project> projects = new CopyOnWriteArrayList<>();

    public Project createProject(final String key, final String name, final String projectTypeKey) {
        final Project project = new Project(key, name, new ProjectTypeKey(projectTypeKey));
        projects.add(project);
        return project;
    }

    public List<Project> getProjects() {
        return new ArrayList<>(projects);
    }
}
