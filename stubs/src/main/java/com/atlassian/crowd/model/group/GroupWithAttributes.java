// Stand-in for the host's Crowd API: a group with its attributes.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Attributes;

public interface GroupWithAttributes extends Group, Attributes {
}
