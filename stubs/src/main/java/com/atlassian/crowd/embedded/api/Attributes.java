// Stand-in for the host's Crowd API: read access to multi-valued attributes.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

import javax.annotation.Nullable;

public interface Attributes {

    @Nullable
    Set<String> getValues(String key);

    @Nullable
    String getValue(String key);

    Set<String> getKeys();

    boolean isEmpty();
}
