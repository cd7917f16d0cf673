// Stand-in for Service Desk's page of results.
package com.atlassian.servicedesk.api.util.paging;

import java.util.Iterator;
import java.util.List;

public class PagedResponse<T> implements Iterable<T> {

    private final List<T> results;
    private final boolean hasNextPage;

    public PagedResponse(final List<T> results, final boolean hasNextPage) {
        this.results = results;
        this.hasNextPage = hasNextPage;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    @Override
    public Iterator<T> iterator() {
        return results.iterator();
    }
}
