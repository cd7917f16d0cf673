// Stand-in for the host's Crowd API: a user with its attributes.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.Attributes;

public interface UserWithAttributes extends User, Attributes {
}
