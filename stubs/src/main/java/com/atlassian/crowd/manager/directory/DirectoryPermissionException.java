// Stand-in for the host's Crowd API: the directory does not allow the operation.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.CrowdException;

public class DirectoryPermissionException extends CrowdException {

    public DirectoryPermissionException(final String message) {
        super(message);
    }
}
