// Stand-in for the host's Crowd API: a searchable property of users or groups (a field or an attribute).
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<T> {

    String getPropertyName();

    Class<T> getPropertyType();
}
