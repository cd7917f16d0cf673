// Stand-in for the host's Crowd API: an entity that lives in a directory.
package com.atlassian.crowd.model;

public interface DirectoryEntity {

    String getName();

    long getDirectoryId();
}
