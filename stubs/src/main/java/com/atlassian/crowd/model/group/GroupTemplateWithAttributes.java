// Stand-in for the host's Crowd API: a group with its attributes.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.stub.MapAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GroupTemplateWithAttributes extends GroupTemplate implements GroupWithAttributes, MapAttributes {

    private final Map<String, Set<String>> attributes = new HashMap<>();

    /** A copy of the group, with its attributes if it has any. */
    public GroupTemplateWithAttributes(final Group group) {
        super(group.getName(), group.getDirectoryId());
        if (group instanceof GroupWithAttributes) {
            final GroupWithAttributes withAttributes = (GroupWithAttributes) group;
            withAttributes.getKeys().forEach(key -> setAttribute(key, withAttributes.getValues(key)));
        }
    }

    @Override
    public Map<String, Set<String>> attributeMap() {
        return attributes;
    }
}
