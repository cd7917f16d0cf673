// Stand-in for the application-api's installed application (Jira Software, Jira Service Management, ...).
package com.atlassian.application.api;

public class Application {

    private final ApplicationKey key;
    private final String version;

    public Application(final ApplicationKey key, final String version) {
        this.key = key;
        this.version = version;
    }

    public ApplicationKey getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }
}
