// Stand-in for a Jira entity property: a JSON value stored under a key.
package com.atlassian.jira.entity.property;

public class EntityProperty {

    private final String value;

    public EntityProperty(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
