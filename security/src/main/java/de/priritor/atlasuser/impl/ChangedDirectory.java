/*
 * Presents a Crowd directory with a replaced name, description, attribute map and active flag,
 * while id, type, implementation class and allowed operations are read from the wrapped original
 * on each call. The attribute map is copied once in the constructor, so later changes to the
 * caller's map are not seen, and every attribute lookup (getValue, getValues, getKeys, isEmpty)
 * answers from that copy, never from the original's attributes.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directory with a changed name, description, attributes and active state; everything else is the original's.
 */
public class ChangedDirectory implements Directory {

    private final Directory original;
    private final String name;
    private final String description;
    private final Map<String, String> attributes;
    private final boolean active;

    public ChangedDirectory(@Nonnull final Directory original, final String name, final String description,
                            @Nonnull final Map<String, String> attributes, final boolean active) {
        this.original = original;
        this.name = name;
        this.description = description;
        this.attributes = new HashMap<>(attributes);
        this.active = active;
    }

    @Override
    public Long getId() {
        return original.getId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return original.getAllowedOperations();
    }

    @Override
    public Map<String, String> getAttributes() {
        // Read-only view over the private copy, so callers cannot change it.
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public DirectoryType getType() {
        return original.getType();
    }

    @Override
    public String getImplementationClass() {
        return original.getImplementationClass();
    }

    @Nullable
    @Override
    public Set<String> getValues(final String key) {
        final String value = attributes.get(key);
        // Each attribute holds one string here, so a present key yields a one-element set and a
        // missing key yields null; for example {"k":"v"} gives [v] for k.
        return value == null ? null : Collections.singleton(value);
    }

    @Nullable
    @Override
    public String getValue(final String key) {
        return attributes.get(key);
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }
}
