// Stand-in for Service Desk's query of one page of organisations.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public class OrganizationsQuery {

    final PagedRequest pagedRequest;

    private OrganizationsQuery(final PagedRequest pagedRequest) {
        this.pagedRequest = pagedRequest;
    }

    public static class Builder {

        private PagedRequest pagedRequest;

        Builder() {
        }

        public Builder pagedRequest(final PagedRequest pagedRequest) {
            this.pagedRequest = pagedRequest;
            return this;
        }

        public OrganizationsQuery build() {
            return new OrganizationsQuery(pagedRequest);
        }
    }
}
