// Stand-in for the host's Crowd API: the group cannot be created (no name, or the name is taken).
package com.atlassian.crowd.exception;

public class InvalidGroupException extends CrowdException {

    public InvalidGroupException(final String message) {
        super(message);
    }
}
