// Stand-in for Service Desk's request of one page of results.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {

    int getStart();

    int getLimit();
}
