// Stand-in for the host's Crowd API: the kind of entity a search is about.
package com.atlassian.crowd.search;

public enum EntityDescriptor {
    USER,
    GROUP;

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }
}
