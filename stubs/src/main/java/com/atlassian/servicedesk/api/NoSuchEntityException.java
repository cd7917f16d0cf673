// Stand-in for Service Desk's failure when an asked-for entity does not exist.
package com.atlassian.servicedesk.api;

public class NoSuchEntityException extends ServiceDeskServiceException {

    public NoSuchEntityException(final String message) {
        super(message);
    }
}
