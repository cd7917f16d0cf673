// Stand-in for the host's Crowd API: the directory cannot be removed while it synchronises.
package com.atlassian.crowd.exception;

public class DirectoryCurrentlySynchronisingException extends CrowdException {

    public DirectoryCurrentlySynchronisingException(final String message) {
        super(message);
    }
}
