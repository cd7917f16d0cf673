/*
 * Mutable tree of validation results: each node holds its own error and warning messages plus
 * child nodes, stored either under string keys or at list positions. The add methods return this
 * for chaining. Queries such as isValid and isContainsWarnings walk the tree recursively and skip
 * null children. removeEmptyChildren prunes the tree in place. reduce and reduceToErrors first
 * deep-copy the tree through the copy constructor, then prune and recurse on the copy, so the
 * original stays unchanged. asJson serializes the node with a pretty-printing Jackson writer.
 */
package de.priritor.commons.validate.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.commons.validate.api.JsonSerializationFailedException;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ValidationResultImpl implements ValidationResult {
    private final List<ValidationMessage> errors;
    private final List<ValidationMessage> warnings;
    private final Map<String, ValidationResult> childMap;
    private final List<ValidationResult> childList;
    /**
     * Each instance builds its own writer; Jackson derives the JSON properties from this class's
     * bean getters.
     */
    private final ObjectWriter jsonWriter;

    /**
     * Null messages are skipped, so a child built with both messages null has no messages and is
     * removed by removeEmptyChildren.
     */
    public ValidationResultImpl(@Nullable ValidationMessage errorMsg, @Nullable ValidationMessage warnMsg) {
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
        this.childMap = new HashMap<>();
        this.childList = new ArrayList<>();
        this.jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

        if (errorMsg != null) {
            this.errors.add(errorMsg);
        }
        if (warnMsg != null) {
            this.warnings.add(warnMsg);
        }
    }

    public ValidationResultImpl() {
        this(null, null);
    }

    /**
     * Deep copy: child entries are rebuilt through ValidationResult.create, which runs this
     * constructor again, so the copy shares only the message objects with the source.
     */
    public ValidationResultImpl(@Nonnull ValidationResult other) {
        this();
        other.getErrors().forEach(this::addError);
        other.getWarnings().forEach(this::addWarning);
        other.getList().forEach(entry -> this.add(ValidationResult.create(entry)));
        other.getMap().forEach((k, v) -> this.add(k, ValidationResult.create(v)));
    }

    @Nonnull
    @Override
    public ValidationResult add(int index, ValidationResult child) {
        // Pads the list with nulls until index is in range, then replaces the entry at that
        // position rather than shifting later ones. For example, add(2, c) on an empty list yields
        // [null, null, c]. A negative index makes set throw IndexOutOfBoundsException.
        while (index >= childList.size()) {
            childList.add(null);
        }
        childList.set(index, child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(ValidationResult child) {
        childList.add(child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(String key, ValidationResult child) {
        // A second child added under the same key replaces the first.
        childMap.put(key, child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(String key, @Nullable ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage) {
        // The messages are wrapped in a new child node, not added to this node's own lists.
        ValidationResult child = new ValidationResultImpl(errorMessage, warnMessage);
        add(key, child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(int index, @Nullable ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage) {
        ValidationResult child = new ValidationResultImpl(errorMessage, warnMessage);
        add(index, child);
        return this;
    }

    @Override
    public ValidationResult addError(ValidationMessage errorMsg) {
        this.errors.add(errorMsg);
        return this;
    }

    @Override
    public ValidationResult addWarning(ValidationMessage warning) {
        this.warnings.add(warning);
        return this;
    }

    @Nonnull
    @Override
    public List<ValidationMessage> getErrors() {
        return errors;
    }

    @Nonnull
    @Override
    public List<ValidationMessage> getWarnings() {
        return warnings;
    }

    @Nonnull
    @Override
    public Map<String, ValidationResult> getMap() {
        return childMap;
    }

    @Nonnull
    @Override
    public List<ValidationResult> getList() {
        return childList;
    }

    @Override
    public ValidationResult removeEmptyChildren() {
        //remove empty list entries
        List<ValidationResult> tempList = new ArrayList<>(childList);
        // Loops over a snapshot because childList shrinks inside the loop.
        for (ValidationResult current : tempList) {
            if (current == null) {
                // Each null visited removes one null, so all nulls go. Removals shift later
                // entries, so indexes set through add(index, ...) are not kept.
                childList.remove(null);
                continue;
            }
            // Grandchildren are pruned first, so a child whose subtree held only empty nodes
            // becomes childless and is then dropped itself.
            current.removeEmptyChildren();
            if (!current.hasChildren() && current.getErrors().isEmpty() && current.getWarnings().isEmpty()) {
                childList.remove(current);
            }
        }

        //remove empty map entries
        Set<String> keys = new HashSet<>(childMap.keySet());
        // Iterates a copy of the keys since entries are removed from childMap inside the loop.
        for (String key : keys) {
            ValidationResult current = childMap.get(key);
            current.removeEmptyChildren();
            if (!current.hasChildren() && current.getErrors().isEmpty() && current.getWarnings().isEmpty()) {
                childMap.remove(key);
            }
        }
        return this;
    }

    @Override
    public boolean hasChildren() {
        // Null list or map entries count as children.
        return !childList.isEmpty() || !childMap.isEmpty();
    }

    @Override
    public boolean isValid() {
        // True only if this node and every non-null descendant have no errors; warnings are
        // ignored.
        return errors.isEmpty()
                && childMap.values().stream().allMatch(result -> result == null || result.isValid())
                && childList.stream().allMatch(result -> result == null || result.isValid());
    }

    @Override
    public boolean isContainsWarnings() {
        // Checks the node's own warnings first, then recurses into map and list children, stopping
        // at the first hit.
        if (!this.warnings.isEmpty()) {
            return true;
        }
        if (childMap.values().stream().anyMatch(result -> result != null && result.isContainsWarnings())) {
            return true;
        }
        return childList.stream().anyMatch(result -> result != null && result.isContainsWarnings());
    }

    @Override
    public String asJson() {
        try {
            // Jackson's checked IOException is rethrown as the unchecked
            // JsonSerializationFailedException.
            return jsonWriter.writeValueAsString(this);
        } catch (IOException e) {
            throw new JsonSerializationFailedException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        // Compares against any ValidationResult through its getters. List comparison depends on
        // order and includes null padding; map comparison does not depend on order.
        if (!(other instanceof ValidationResult)) return false;
        ValidationResult that = (ValidationResult) other;
        if (!getMap().equals(that.getMap())) return false;
        if (!getList().equals(that.getList())) return false;
        if (!getWarnings().equals(that.getWarnings())) return false;
        return getErrors().equals(that.getErrors());
    }

    @Override
    public int hashCode() {
        // Hashes the same four collections that equals compares.
        return Objects.hash(errors, warnings, childMap, childList);
    }

    @Nonnull
    @Override
    public ValidationResult reduce() {
        ValidationResultImpl copy = new ValidationResultImpl(this);

        //reduce each child
        copy.childList.replaceAll(ValidationResult::reduce);

        //remove valid children without warnings from map
        Set<String> keys = new HashSet<>(copy.childMap.keySet());
        // Map children that are valid and hold no warnings anywhere below are dropped. For
        // example, {a: warning only, b: no messages} keeps a and drops b. List children are only
        // reduced, never removed, so their positions stay the same.
        keys.forEach(key -> {
            if (copy.childMap.get(key).isValid() && !copy.childMap.get(key).isContainsWarnings()) {
                copy.childMap.remove(key);
            }
        });

        //reduce each map entry
        copy.childMap.keySet().forEach(key -> {
            // Replacing the value for an existing key is not a structural change to the HashMap,
            // so iterating the key set while doing it does not fail.
            ValidationResult reduced = copy.childMap.get(key).reduce();
            copy.childMap.put(key, reduced);
        });

        return copy;
    }

    @Nonnull
    @Override
    public ValidationResultImpl reduceToErrors() {
        // The return type is narrowed to ValidationResultImpl.
        ValidationResultImpl copy = new ValidationResultImpl(this);

        //reduce each child
        copy.childList.replaceAll(ValidationResult::reduceToErrors);

        //remove valid children from map
        Set<String> keys = new HashSet<>(copy.childMap.keySet());
        keys.forEach(key -> {
            // Only validity decides here, so a map child with warnings but no errors is dropped,
            // unlike in reduce.
            if (copy.childMap.get(key).isValid()) {
                copy.childMap.remove(key);
            }
        });

        //reduce each map entry
        copy.childMap.keySet().forEach(key -> {
            // Each remaining child is itself reduced to errors, and its result replaces the child
            // under the same key.
            ValidationResult reduced = copy.childMap.get(key).reduceToErrors();
            copy.childMap.put(key, reduced);
        });

        return copy;
    }
}
