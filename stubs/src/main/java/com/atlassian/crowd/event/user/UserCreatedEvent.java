// Stand-in for the host's Crowd API: the event that a user was created.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.user.User;

public class UserCreatedEvent {

    private final User user;

    /**
     * Source and directory are dropped here; Crowd's event keeps both.
     */
    public UserCreatedEvent(final Object source, final Directory directory, final User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
