// Stand-in for the host's Crowd API: a user directory.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory extends Attributes {

    Long getId();

    String getName();

    String getDescription();

    boolean isActive();

    Set<OperationType> getAllowedOperations();

    Map<String, String> getAttributes();

    DirectoryType getType();

    String getImplementationClass();
}
