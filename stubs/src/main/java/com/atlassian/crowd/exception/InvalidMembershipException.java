// Stand-in for the host's Crowd API: the membership is not possible (a group in itself).
package com.atlassian.crowd.exception;

public class InvalidMembershipException extends CrowdException {

    public InvalidMembershipException(final String message) {
        super(message);
    }
}
