// Stand-in for the host's Crowd API: the directory does not exist.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends CrowdException {

    public DirectoryNotFoundException(final long directoryId) {
        super("Directory <" + directoryId + "> not found");
    }
}
