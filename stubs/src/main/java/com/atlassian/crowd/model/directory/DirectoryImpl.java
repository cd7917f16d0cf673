// Stand-in for the host's Crowd API: a directory as a mutable value.
package com.atlassian.crowd.model.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DirectoryImpl implements Directory {

    private Long id;
    private String name;
    private String description;
    private boolean active;
    private Set<OperationType> allowedOperations = new HashSet<>();
    private DirectoryType type;
    private String implementationClass;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public DirectoryImpl() {
    }

    public DirectoryImpl(final Directory directory) {
        this.id = directory.getId();
        this.name = directory.getName();
        this.description = directory.getDescription();
        this.active = directory.isActive();
        this.allowedOperations = new HashSet<>(directory.getAllowedOperations());
        this.type = directory.getType();
        this.implementationClass = directory.getImplementationClass();
        this.attributes.putAll(directory.getAttributes());
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return Collections.unmodifiableSet(allowedOperations);
    }

    public void setAllowedOperations(final Set<OperationType> allowedOperations) {
        this.allowedOperations = new HashSet<>(allowedOperations);
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    public void setType(final DirectoryType type) {
        this.type = type;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    public void setImplementationClass(final String implementationClass) {
        this.implementationClass = implementationClass;
    }

    @Override
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    public void setAttribute(final String key, final String value) {
        attributes.put(key, value);
    }

    @Nullable
    @Override
    public Set<String> getValues(final String key) {
        final String value = attributes.get(key);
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
