// Stand-in for the host's Crowd API: a user of a directory.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.model.DirectoryEntity;

public interface User extends com.atlassian.crowd.embedded.api.User, DirectoryEntity {

    String getFirstName();

    String getLastName();

    String getExternalId();
}
