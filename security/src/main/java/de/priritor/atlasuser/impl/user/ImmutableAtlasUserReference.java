/*
 * Identifies a user by an attribute name and value to search for within one directory; Jackson
 * maps it through its fields and the constructor, and equality, hashing and the text form all use
 * the three fields.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Objects;

import javax.annotation.Nonnull;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUserReference implements AtlasUserReference {

    private final String findByAttributeName;
    private final String findByAttributeValue;
    private final long directoryId;

    @JsonCreator
    public ImmutableAtlasUserReference(@JsonProperty("findByAttributeName") @Nonnull final String findByAttributeName,
                                       @JsonProperty("findByAttributeValue") @Nonnull final String findByAttributeValue,
                                       @JsonProperty("directoryId") final long directoryId) {
        this.findByAttributeName = findByAttributeName;
        this.findByAttributeValue = findByAttributeValue;
        this.directoryId = directoryId;
    }

    @Nonnull
    @Override
    public String getFindByAttributeName() {
        return findByAttributeName;
    }

    @Nonnull
    @Override
    public String getFindByAttributeValue() {
        return findByAttributeValue;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImmutableAtlasUserReference)) {
            return false;
        }
        ImmutableAtlasUserReference other = (ImmutableAtlasUserReference) o;
        // All three parts must match exactly; string comparison is case-sensitive, so a value
        // differing only in case names another reference.
        return directoryId == other.directoryId
                && findByAttributeName.equals(other.findByAttributeName)
                && findByAttributeValue.equals(other.findByAttributeValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal references share a hash code.
        return Objects.hash(findByAttributeName, findByAttributeValue, directoryId);
    }

    @Override
    public String toString() {
        // This text appears in exception messages such as MissingAttributeException's, e.g. "User
        // <ATTR_NAME:x> in directory <3>".
        return "User <" + findByAttributeName + ":" + findByAttributeValue + "> in directory <" + directoryId + ">";
    }
}
