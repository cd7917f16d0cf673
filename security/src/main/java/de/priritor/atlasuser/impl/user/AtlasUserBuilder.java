package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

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

/**
 * AtlasUserBuilder is a mutable builder to create ImmutableAtlasUsers
 */
public class AtlasUserBuilder {

    // marks a directory reference that has not been set
    private static final long DIRECTORY_NOT_SET = -2L;

    /**
     * Maps each attribute name to its values as strings. Every with() replaces the whole set for a
     * key and never merges into it.
     */
    private final Map<String, Set<String>> attributes = new HashMap<>();

    private String findByAttributeName;
    private String findByAttributeValue;
    /**
     * The builder starts in the "not set" state, so build() fails until from(), findBy(reference)
     * or in() gives a directory.
     */
    private long directoryId = DIRECTORY_NOT_SET;

    /**
     * Creates a new AtlasUserBuilder with the active attribute set to true.
     */
    public AtlasUserBuilder() {
        // ATTR_ACTIVE starts as "true". from() only overwrites keys the copied user has, so this
        // default survives when that user has no ATTR_ACTIVE.
        active(true);
    }

    /**
     * Retrieves an Optional<Set<String>> of the specified key in the attributes map.
     *
     * @param key the key to retrieve the value for
     * @return an Optional<Set<String>> of the specified key's value, or an empty Optional if the key does not exist
     */
    @Nonnull
    public Optional<Set<String>> get(@Nonnull String key) {
        Set<String> values = attributes.get(key);
        if (values == null) return Optional.empty();
        // Returns a copy, so changes by the caller don't reach the builder.
        return Optional.of(new HashSet<>(values));
    }

    /**
     * Retrieves the first value associated with the specified key in this object's attributes.
     * If the key does not exist or the set of values associated with the key is empty,
     * this method returns null.
     *
     * @param key the key to retrieve the value for
     * @return the first value associated with the specified key, or null if the key does not exist
     * or the set of values associated with the key is empty
     */
    @Nullable
    public String getFirstIfPresent(@Nonnull String key) {
        Set<String> values = attributes.get(key);
        if (values != null) {
            if (values.isEmpty()) return null;
            // HashSet order is unspecified, so with several values the "first" one is arbitrary.
            return values.iterator().next();
        }
        return null;
    }

    /**
     * Copies the attributes and user findBy information from the specified AtlasUser instance to
     * this AtlasUserBuilder instance.
     *
     * @param atlasUser the AtlasUser instance to copy attributes from
     * @return this AtlasUserBuilder instance
     * @throws NullPointerException if atlasUser is null
     */
    public AtlasUserBuilder from(AtlasUser atlasUser) {
        // Keys already in the builder but absent from atlasUser are kept. Each copied value set is
        // new, so the builder shares no set with atlasUser.
        findByAttributeName = atlasUser.getReference().getFindByAttributeName();
        findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();
        directoryId = atlasUser.getReference().getDirectoryId();

        Map<String, Set<String>> otherAttributes = atlasUser.getAttributes();
        otherAttributes.keySet().forEach((key) -> {
            attributes.put(key, new HashSet<>(otherAttributes.get(key)));
        });
        return this;
    }

    /**
     * Sets the (unique) key to identify the user with together with its value.
     */
    public AtlasUserBuilder findBy(String findByAttributeName, Object findByAttributeValue) {
        this.findByAttributeName = findByAttributeName;
        // A null value becomes the text "null", which passes the empty check in build(). The
        // directory is left unchanged here.
        this.findByAttributeValue = String.valueOf(findByAttributeValue);
        return this;
    }

    /**
     * Sets the (unique) key to identify the user with together with its value.
     *
     * @param atlasUserId findBy information of the user, may include a directory reference
     */
    public AtlasUserBuilder findBy(@Nonnull AtlasUserReference atlasUserId) {
        // Unlike the two-argument findBy, this also overwrites the directory.
        this.directoryId = atlasUserId.getDirectoryId();
        this.findByAttributeName = atlasUserId.getFindByAttributeName();
        this.findByAttributeValue = atlasUserId.getFindByAttributeValue();
        return this;
    }

    /**
     * Defines the directory to be used to perform the operation on the user.
     * Setting it to -2 is reserved for "not set".
     */
    public AtlasUserBuilder in(long directoryId) {
        // Passing -2 resets the builder to "not set", and build() will then throw.
        this.directoryId = directoryId;
        return this;
    }

    /**
     * Sets the specified values for the specified key in the attributes map.
     *
     * @param key the key to set the values for
     * @param values the values to set for the key
     * @return this AtlasUserBuilder instance
     */
    public AtlasUserBuilder with(@Nonnull String key, @Nonnull Object... values) {
        // With no values the key is still kept, with an empty set. This differs from without(),
        // which removes the key.
        if (values.length == 0) {
            attributes.put(key, Collections.emptySet());
        } else {
            // Nulls are dropped and values are turned into strings, so equal texts collapse. For
            // example, with("k", 1, "1", null) stores {"1"}. All-null input also leaves an empty
            // set.
            attributes.put(key,
                    new HashSet<>(
                            Arrays.stream(values)
                                    .filter(Objects::nonNull)
                                    .map(String::valueOf)
                                    .collect(Collectors.toSet())));
        }
        return this;
    }

    /**
     * Sets the specified values for the specified key in the attributes map.
     *
     * @param key the key to set the values for
     * @param values the values to set for the key
     * @return this AtlasUserBuilder instance
     *
     * @throws NullPointerException if values is null
     */
    public AtlasUserBuilder with(@Nonnull String key, @Nonnull Collection<?> values) {
        // Null elements are dropped, but a null collection throws.
        attributes.put(key, new HashSet<>(
                values.stream()
                        .filter(Objects::nonNull)
                        .map(String::valueOf)
                        .collect(Collectors.toSet())));
        return this;
    }

    /**
     * Puts the specified value for the specified key in the attributes map.
     *
     * @param key the key to set the value for
     * @param value the value to set for the key
     * @return this AtlasUserBuilder instance
     */
    public AtlasUserBuilder with(@Nonnull String key, boolean value) {
        // Stores the text "true" or "false".
        attributes.put(key, Collections.singleton(String.valueOf(value)));
        return this;
    }

    /**
     * Sets the Active attribute to the specified value.
     *
     * @param active the value to set the active attribute to
     * @return this AtlasUserBuilder instance
     */
    public AtlasUserBuilder active(boolean active) { return with("ATTR_ACTIVE", String.valueOf(active)); }

    /**
     * Removes the specified key from the attributes map.
     *
     * @param key the key to remove
     * @return this AtlasUserBuilder instance
     */
    public AtlasUserBuilder without(@Nonnull String key) {
        attributes.remove(key);
        return this;
    }

    /**
     * Returns whether the specified key is present in the attributes map.
     *
     * @param key the key to check for presence
     * @return true if the key is present, false otherwise
     */
    public boolean containsKey(@Nullable String key) {
        if (key == null) {
            return false;
        }
        return attributes.containsKey(key);
    }


    /**
     * Builds a new AtlasUser instance with the attributes defined in this AtlasUserBuilder
     * instance.
     *
     * @return a new AtlasUser instance with the defined attributes
     * @throws InvalidAtlasUserStateException if the findByAttribute name or value or the directory have not been properly set
     */
    public AtlasUser build() {
        // The checks run in order (name, then value, then directory), and only the first failure
        // is reported.
        if (findByAttributeName == null || findByAttributeName.isEmpty()) {
            throw new InvalidAtlasUserStateException("findByAttributeName must not be null or empty");
        }
        if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
            throw new InvalidAtlasUserStateException("findByAttributeValue for " + findByAttributeName + " must not be null or empty");
        }
        if (this.directoryId == DIRECTORY_NOT_SET) {
            throw new InvalidAtlasUserStateException("Directory reference must not be "+DIRECTORY_NOT_SET);
        }

        return new ImmutableAtlasUser(
                AtlasUserReference.create(findByAttributeName, findByAttributeValue, directoryId), attributes);
    }
}
