// Stand-in for the host's plugin framework: a plugin, known by its key.
package com.atlassian.plugin;

public interface Plugin {

    String getKey();
}
