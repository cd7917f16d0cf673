// Stand-in for the host's Crowd API: a group.
package com.atlassian.crowd.embedded.api;

public interface Group extends Comparable<Group> {

    String getName();
}
