// Stand-in for the host's Crowd API: the membership exists already.
package com.atlassian.crowd.exception;

public class MembershipAlreadyExistsException extends CrowdException {

    public MembershipAlreadyExistsException(final String message) {
        super(message);
    }
}
