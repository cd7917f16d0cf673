// Stand-in for the host's Crowd API: the kind of a directory.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    /**
     * Only INTERNAL here; Crowd's enum has CONNECTOR, CROWD and more.
     */
    INTERNAL
}
