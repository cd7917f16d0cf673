// Stand-in for the host's Crowd API: users and groups as the application sees them over its active directories.
package com.atlassian.crowd.embedded.api;

import javax.annotation.Nullable;

public interface CrowdService {

    @Nullable
    User getUser(String name);

    @Nullable
    Group getGroup(String name);

    <T> Iterable<T> search(Query<T> query);
}
