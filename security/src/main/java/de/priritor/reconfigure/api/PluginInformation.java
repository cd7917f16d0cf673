/*
 * Immutable carrier of three strings about the app, each fixed in the constructor and only read
 * through getters. Nothing is checked, so any of the three may be null.
 */
package de.priritor.reconfigure.api;

/**
 * The app as the admin page sees it. Sent as JSON.
 */
public final class PluginInformation {

    private final String pluginKey;
    private final String buildTimestamp;
    private final String contextPath;

    public PluginInformation(final String pluginKey, final String buildTimestamp, final String contextPath) {
        this.pluginKey = pluginKey;
        this.buildTimestamp = buildTimestamp;
        this.contextPath = contextPath;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getBuildTimestamp() {
        return buildTimestamp;
    }

    public String getContextPath() {
        return contextPath;
    }
}
