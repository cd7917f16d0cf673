// Stand-in for the host's Crowd API: the group does not exist.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends CrowdException {

    public GroupNotFoundException(final String message) {
        super(message);
    }
}
