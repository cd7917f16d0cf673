// Stand-in for the host's Crowd API: the user cannot be created or renamed (no name, or the name is taken).
package com.atlassian.crowd.exception;

public class InvalidUserException extends CrowdException {

    public InvalidUserException(final String message) {
        super(message);
    }
}
