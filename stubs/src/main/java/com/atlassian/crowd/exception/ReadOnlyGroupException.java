// Stand-in for the host's Crowd API: the group cannot be changed.
package com.atlassian.crowd.exception;

public class ReadOnlyGroupException extends CrowdException {

    public ReadOnlyGroupException(final String message) {
        super(message);
    }
}
