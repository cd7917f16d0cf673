/*
 * Builds an immutable group from a group name, a directory id and a map of multi-valued string
 * attributes. Callers set these fields through chained calls, either one by one or by copying an
 * existing group with from. build then checks that a name and a directory were given and creates
 * the group from the collected values.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AtlasGroupBuilder {

    /**
     * Each key maps to a set of values. A later with call for the same key replaces the earlier
     * set rather than merging with it.
     */
    private final Map<String, Set<String>> attributes = new HashMap<>();
    private String groupName;
    /**
     * Starts as the no-directory marker, so build fails unless in, findBy(reference) or from sets
     * a real directory.
     */
    private long directoryId = AtlasUserKeys.NO_DIRECTORY;

    @Nonnull
    public Optional<Set<String>> get(@Nonnull String attributeKey) {
        final Set<String> values = this.attributes.get(attributeKey);
        if (values == null) {
            return Optional.empty();
        }

        // Returns a copy, so changes made by the caller do not reach the builder.
        return Optional.of(new HashSet<>(values));
    }

    @Nullable
    public String getFirstIfPresent(@Nonnull String attributeKey) {
        final Set<String> values = this.attributes.get(attributeKey);
        if (values != null) {
            if (values.isEmpty()) {
                return null;
            } else {
                // Values are held in hash sets, so with several values the element returned has no
                // defined order.
                return values.iterator().next();
            }
        } else {
            return null;
        }
    }

    public AtlasGroupBuilder from(AtlasGroup atlasGroup) {

        this.groupName = atlasGroup.getReference().getGroupName();
        this.directoryId = atlasGroup.getReference().getDirectoryId();

        final Map<String, Set<String>> otherAttributes = atlasGroup.getAttributes();
        // Keys already in this builder that the other group lacks are kept. Keys it shares are
        // overwritten by a copy of the other group's set.
        otherAttributes.keySet().forEach(key -> this.attributes.put(key, new HashSet<>(otherAttributes.get(key))));

        return this;
    }

    /**
     * Sets only the name and leaves the directory id unchanged.
     */
    public AtlasGroupBuilder findBy(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public AtlasGroupBuilder findBy(@Nonnull AtlasGroupReference groupReference) {
        this.directoryId = groupReference.getDirectoryId();
        this.groupName = groupReference.getGroupName();
        return this;
    }

    public AtlasGroupBuilder in(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public AtlasGroupBuilder with(@Nonnull String key, @Nonnull String... values) {
        if (values.length == 0) {
            this.attributes.put(key, Collections.emptySet());
        } else {
            // Null values are dropped and duplicates collapse. For example, with("k", "a", null,
            // "a") stores {"a"}.
            this.attributes.put(key, new HashSet<>(Arrays.stream(values).filter(Objects::nonNull).collect(Collectors.toSet())));
        }
        return this;
    }

    public AtlasGroupBuilder with(@Nonnull String key, @Nonnull Collection<String> values) {
        this.attributes.put(key, new HashSet<>(values.stream().filter(Objects::nonNull).collect(Collectors.toSet())));
        return this;
    }

    public AtlasGroupBuilder with(@Nonnull String key, boolean value) {
        // Stored as the text "true" or "false".
        this.attributes.put(key, Collections.singleton(String.valueOf(value)));
        return this;
    }


    public AtlasGroupBuilder without(@Nonnull String key) {
        this.attributes.remove(key);
        return this;
    }

    public AtlasGroup build() {

        if (this.groupName == null || this.groupName.isEmpty()) {
            throw new InvalidAtlasUserStateException("groupName must not be null or empty");
        }

        if (this.directoryId == AtlasUserKeys.NO_DIRECTORY) {
            throw new InvalidAtlasUserStateException("Directory reference must not be -2");
        }

        return new ImmutableAtlasGroup(AtlasGroupReference.create(this.groupName, this.directoryId), this.attributes);
    }

    public AtlasGroupBuilder groupName(String groupName) {
        this.groupName = groupName;
        // A null name is stored as the attribute text "null", while build still rejects the null
        // name itself.
        attributes.put("ATTR_GROUPNAME", Collections.singleton(String.valueOf(groupName)));
        return this;
    }
}
