// Stand-in for the host's Crowd API: directory administration.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;

import java.util.List;

import javax.annotation.Nullable;

public interface CrowdDirectoryService {

    /** The directories in the order of their positions. */
    List<Directory> findAllDirectories();

    @Nullable
    Directory findDirectoryById(long directoryId);

    Directory addDirectory(Directory directory);

    Directory updateDirectory(Directory directory);

    void setDirectoryPosition(long directoryId, int position);

    boolean removeDirectory(long directoryId) throws DirectoryCurrentlySynchronisingException;
}
