// Stand-in for Jira's event that a user is about to be logged in.
package com.atlassian.jira.event.user;

public class BeforeUserAuthenticate {

    private final String username;

    public BeforeUserAuthenticate(final String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
