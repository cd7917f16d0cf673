// Stand-in for the host's Crowd API: the membership does not exist.
package com.atlassian.crowd.exception;

public class MembershipNotFoundException extends CrowdException {

    public MembershipNotFoundException(final String message) {
        super(message);
    }
}
