/*
 * Immutable group value that Jackson reads and writes through its fields, so its JSON holds just
 * "reference" and "attributes", with the reference read as ImmutableAtlasGroupReference.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasGroup implements AtlasGroup {

    private final AtlasGroupReference reference;
    private final Map<String, Set<String>> attributes;

    @JsonCreator
    public ImmutableAtlasGroup(
            @JsonProperty("reference") @JsonDeserialize(as = ImmutableAtlasGroupReference.class) @Nonnull AtlasGroupReference reference,
            @JsonProperty("attributes") @Nonnull Map<String, Set<String>> attributes) {
        this.reference = reference;
        Map<String, Set<String>> copy = new HashMap<>();
        // Each value set is copied and wrapped, so later changes to the caller's map or sets do
        // not show here; a null value set would fail in the HashSet copy.
        attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new HashSet<>(values))));
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Nonnull
    @Override
    public AtlasGroupReference getReference() {
        return reference;
    }

    @Nonnull
    @Override
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Nonnull
    @Override
    public Set<String> getAttributeKeys() {
        // The key set is a view of the unmodifiable map, so callers cannot remove keys through it.
        return attributes.keySet();
    }
}
