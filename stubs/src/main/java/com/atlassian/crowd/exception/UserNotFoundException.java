// Stand-in for the host's Crowd API: the user does not exist.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends CrowdException {

    public UserNotFoundException(final String message) {
        super(message);
    }
}
