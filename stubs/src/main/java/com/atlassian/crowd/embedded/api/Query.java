// Stand-in for the host's Crowd API: a search for entities or memberships.
package com.atlassian.crowd.embedded.api;

public interface Query<T> {

    Class<T> getReturnType();

    int getStartIndex();

    int getMaxResults();
}
