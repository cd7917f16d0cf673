// Stand-in for the host's plugin framework: published once a plugin is enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

import javax.annotation.Nonnull;

public class PluginEnabledEvent {

    private final Plugin plugin;

    public PluginEnabledEvent(@Nonnull final Plugin plugin) {
        this.plugin = plugin;
    }

    @Nonnull
    public Plugin getPlugin() {
        return plugin;
    }
}
