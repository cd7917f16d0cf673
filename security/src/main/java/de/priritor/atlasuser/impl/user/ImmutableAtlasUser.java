/*
 * Holds a user's reference and a frozen copy of its attribute map, and derives the name and the
 * active and admin flags from single attribute values through get.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable AtlasUser; its JSON holds only "reference" and "attributes".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUser implements AtlasUser {

    private final AtlasUserReference reference;
    private final Map<String, Set<String>> attributes;

    @JsonCreator
    public ImmutableAtlasUser(
            @JsonProperty("reference") @JsonDeserialize(as = ImmutableAtlasUserReference.class) @Nonnull final AtlasUserReference reference,
            @JsonProperty("attributes") @Nonnull final Map<String, Set<String>> attributes) {
        this.reference = reference;
        final Map<String, Set<String>> copy = new HashMap<>();
        // The sets and the map are copied and wrapped unmodifiable, so later changes by the caller
        // are not visible; a null value set would fail here.
        attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new HashSet<>(values))));
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Nonnull
    @Override
    public AtlasUserReference getReference() {
        return reference;
    }

    @Nonnull
    @Override
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Nonnull
    @Override
    public Optional<String> get(@Nonnull final String key) {
        // The copied sets are HashSets, so with several values the one returned has no defined
        // order; a missing key gives an empty Optional.
        return getAttributeValues(key).stream().findFirst();
    }

    @Nonnull
    @Override
    public Set<String> getAttributeValues(@Nonnull final String key) {
        return attributes.getOrDefault(key, Collections.emptySet());
    }

    @Nonnull
    @Override
    public Set<String> getAttributeKeys() {
        return attributes.keySet();
    }

    @Override
    public boolean containsKey(@Nonnull final String key) {
        return attributes.containsKey(key);
    }

    @Override
    public boolean isActive() {
        // A user without the attribute counts as active; a present value is active only if
        // Boolean.parseBoolean accepts it, e.g. "TRUE" is active and "yes" is not.
        return get(AtlasUserKeys.ATTRIBUTE_ACTIVE).map(Boolean::parseBoolean).orElse(true);
    }

    @Override
    public boolean isAdminOrSysAdmin() {
        // Unlike isActive this compares case-sensitively, so only the exact string "true" in
        // either attribute grants the flag; a missing attribute gives null and so false.
        return "true".equals(get(AtlasUserKeys.ATTRIBUTE_IS_ADMIN).orElse(null))
                || "true".equals(get(AtlasUserKeys.ATTRIBUTE_IS_SYSADMIN).orElse(null));
    }

    @Nullable
    @Override
    public String getName() {
        // Null when the username attribute is missing.
        return get(AtlasUserKeys.ATTRIBUTE_USERNAME).orElse(null);
    }
}
