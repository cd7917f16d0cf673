// Stand-in for a Service Desk comment: public (shared with the customer) or internal.
package com.atlassian.servicedesk.api.comment;

public class ServiceDeskComment {

    private final boolean isPublic;

    ServiceDeskComment(final boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isPublic() {
        return isPublic;
    }
}
