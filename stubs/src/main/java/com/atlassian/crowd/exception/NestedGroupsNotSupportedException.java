// Stand-in for the host's Crowd API: the directory does not allow nested groups.
package com.atlassian.crowd.exception;

public class NestedGroupsNotSupportedException extends CrowdException {

    public NestedGroupsNotSupportedException(final String message) {
        super(message);
    }
}
