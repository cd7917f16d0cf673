// Stand-in for the failure of a Service Desk service call.
package com.atlassian.servicedesk.api;

public class ServiceDeskServiceException extends RuntimeException {

    public ServiceDeskServiceException(final String message) {
        super(message);
    }
}
