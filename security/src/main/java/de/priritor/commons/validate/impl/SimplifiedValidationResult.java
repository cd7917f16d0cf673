package de.priritor.commons.validate.impl;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Read-only form of a (reduced) {@link ValidationResult} for the user interface: only the messages and the
 * children, without the derived valid and warning states; empty parts are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SimplifiedValidationResult {

    /**
     * Copied once at construction, so later changes to the source result are not reflected;
     * List.copyOf rejects null messages.
     */
    private final List<ValidationMessage> errors;
    private final List<ValidationMessage> warnings;
    /**
     * TreeMap keeps keys sorted, so the JSON lists keyed children in a stable order.
     */
    private final Map<String, SimplifiedValidationResult> map = new TreeMap<>();
    private final List<SimplifiedValidationResult> list;

    public SimplifiedValidationResult(@Nonnull final ValidationResult result) {
        this.errors = List.copyOf(result.getErrors());
        this.warnings = List.copyOf(result.getWarnings());
        result.getMap().forEach((key, child) -> map.put(key, new SimplifiedValidationResult(child)));
        // Every list entry is wrapped, so a null entry in the source list cannot be passed in;
        // removeEmptyChildren drops such entries.
        this.list = result.getList().stream().map(SimplifiedValidationResult::new).collect(Collectors.toList());
    }

    @Nonnull
    public List<ValidationMessage> getErrors() {
        return errors;
    }

    @Nonnull
    public List<ValidationMessage> getWarnings() {
        return warnings;
    }

    @Nonnull
    public Map<String, SimplifiedValidationResult> getMap() {
        return map;
    }

    @Nonnull
    public List<SimplifiedValidationResult> getList() {
        return list;
    }
}
