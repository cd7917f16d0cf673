// Stand-in for the host's Crowd API: the base of Crowd's checked exceptions.
package com.atlassian.crowd.exception;

public class CrowdException extends Exception {

    public CrowdException(final String message) {
        super(message);
    }
}
