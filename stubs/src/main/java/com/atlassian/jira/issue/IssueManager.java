// Stand-in for Jira's issue manager: the issues of the host by id.
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IssueManager {

    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, Issue> issues = new ConcurrentHashMap<>();

    public Issue createIssue(final Project project) {
        final Issue issue = new Issue(ids.incrementAndGet(), project);
        issues.put(issue.getId(), issue);
        return issue;
    }

    public Issue getIssueObject(final Long id) {
        return issues.get(id);
    }
}
