// Stand-in for the host's Crowd API: an operation failed in the directory.
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {

    public OperationFailedException(final String message) {
        super(message);
    }
}
