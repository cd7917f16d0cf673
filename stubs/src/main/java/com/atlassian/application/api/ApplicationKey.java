// Stand-in for the application-api's application key, e.g. "jira-servicedesk".
package com.atlassian.application.api;

public final class ApplicationKey {

    private final String key;

    private ApplicationKey(final String key) {
        this.key = key;
    }

    /**
     * valueOf accepts any string here, unlike the application-api, which rejects invalid keys with
     * an IllegalArgumentException.
     */
    public static ApplicationKey valueOf(final String key) {
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ApplicationKey && ((ApplicationKey) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
