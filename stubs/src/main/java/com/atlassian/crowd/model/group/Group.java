// Stand-in for the host's Crowd API: a group of a directory.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.model.DirectoryEntity;

public interface Group extends DirectoryEntity, com.atlassian.crowd.embedded.api.Group {
}
