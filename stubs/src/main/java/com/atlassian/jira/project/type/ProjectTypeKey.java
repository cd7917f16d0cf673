// Stand-in for Jira's project type key, e.g. "software" or "service_desk".
package com.atlassian.jira.project.type;

public final class ProjectTypeKey {

    private final String key;

    public ProjectTypeKey(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
