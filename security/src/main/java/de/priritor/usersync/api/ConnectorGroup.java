/*
 * Value object for one group: an id, an optional name and the group's data as a JSON string that
 * getGroupDataAsStructuredData parses on demand.
 */
package de.priritor.usersync.api;

import de.priritor.commons.data.StructuredData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group as the connector's backend delivers it, with its raw JSON data.
 */
public class ConnectorGroup {

    @Nonnull
    private final String id;
    @Nullable
    private final String name;
    @Nonnull
    private final String groupData;

    public ConnectorGroup(@Nonnull final String id, @Nullable final String name, @Nonnull final String groupData) {
        this.id = id;
        this.name = name;
        this.groupData = groupData;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nonnull
    public String getGroupData() {
        return groupData;
    }

    @Nonnull
    public StructuredData getGroupDataAsStructuredData() {
        // Parses the string anew on each call; nothing is cached.
        return StructuredData.parseJson(groupData);
    }

    @Override
    public boolean equals(final Object o) {
        // Only the id counts, so two groups with the same id but different names or data are
        // equal; hashCode uses the id alone to match.
        return o instanceof ConnectorGroup && id.equals(((ConnectorGroup) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
