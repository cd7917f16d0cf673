/*
 * Value object naming a group by name and directory id, created from JSON through its constructor.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.Objects;

import javax.annotation.Nonnull;

public class ImmutableAtlasGroupReference implements AtlasGroupReference {

    private final String groupName;
    private final long directoryId;

    @JsonCreator
    public ImmutableAtlasGroupReference(@JsonProperty("groupName") @Nonnull String groupName,
                                        @JsonProperty("directoryId") long directoryId) {
        this.groupName = groupName;
        this.directoryId = directoryId;
    }

    @Nonnull
    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        // Only instances of this class can be equal; the name comparison is case-sensitive, so
        // "Dev" and "dev" in directory 1 differ.
        if (!(o instanceof ImmutableAtlasGroupReference)) {
            return false;
        }
        ImmutableAtlasGroupReference other = (ImmutableAtlasGroupReference) o;
        return directoryId == other.directoryId && groupName.equals(other.groupName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal references share a hash code.
        return Objects.hash(groupName, directoryId);
    }

    @Override
    public String toString() {
        // Used in messages, e.g. "Group <dev> in directory <1> exists already" from the group
        // creator.
        return "Group <" + groupName + "> in directory <" + directoryId + ">";
    }
}
