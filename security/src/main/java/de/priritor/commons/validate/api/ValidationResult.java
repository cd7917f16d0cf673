package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.impl.SimplifiedValidationResult;
import de.priritor.commons.validate.impl.ValidationResultImpl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>A container for validation results.</p>
 * <p>Encapsulates warning and error messages.</p>
 * <p>At some point in the application, the full ValidationResult should be simplified (using the methods
 * with simplify()) to a readable and useful result. All unnecessary nesting, empty elements and unnecessary information
 * is removed.</p>
 * <p>For serialization and deserialization only ValidationMessages have to be serialized and deserialized.</p>
 * <p>The same object is used for warnings and errors. It is allowed to add multiple errors and warnings to one ValidationResult.</p>
 * <p>It is also possible to create a hierarchical model of ValidationResult objects yb adding child elements
 * to a ValidationResult. This should be done if there can be multiple error sources or if the source
 * is under change by other processes.</p>
 * <p>Child elements can be added to a ValidationResult using with keys or indexes.</p>
 * <ul>
 *     <li>Use the map <code>map</code> to save child ValidationResults or
 *     ValidationMessages with a key or in a Map or Dictionary structure.</li>
 *     <li>Use the list <code>list</code> to save child ValidationResults or
 *     ValidationMessages in a List or Array structure.</li>
 * </ul>
 * <p>After processing, the reduce or reduce-to-errors methods should be used to reduce the result to a simpler structure.</p>
 * <p>
 * Implementations:
 * - Use ValidationResultImpl for serialization and deserialization.
 * - Use SimplifiedValidationResult for reduced and simplified results.<br>
 * It may be necessary that the user interface and the API of the server side operate with different
 * implementations.
 * </p>
 */
public interface ValidationResult {

    /**
     * Jackson entry point for the properties errors, warnings, map and list. A property that is
     * absent or null is skipped, so an omitted list and an empty list give the same result.
     */
    @JsonCreator
    static ValidationResult createFromJson(@JsonProperty("errors") List<ValidationMessage> errors,
                                           @JsonProperty("warnings") List<ValidationMessage> warnings,
                                           @JsonProperty("map") Map<String, ValidationResult> map,
                                           @JsonProperty("list") List<ValidationResult> list) {
        // Always a ValidationResultImpl, whichever implementation produced the JSON. Content is
        // added in the order errors, warnings, map, list.
        ValidationResult result = create();
        if (errors != null) {
            // Each message goes through addError, so it follows the same adding rules as a result
            // built by hand.
            errors.forEach(result::addError);
        }
        if (warnings != null) {
            warnings.forEach(result::addWarning);
        }
        if (map != null) {
            // Each entry becomes a keyed child through add(String, ValidationResult). A JSON null
            // value is handed on as a null child.
            map.forEach(result::add);
        }
        if (list != null) {
            // Entries are appended in JSON order through add(ValidationResult). The result starts
            // empty, so positions match the serialized list.
            list.forEach(result::add);
        }
        return result;
    }

    /**
     * Creates an empty ValidationResult without messages.
     *
     * @return A new empty ValidationResult.
     */
    static ValidationResult create() {
        // Returns the implementation used for serialization. Use simplify() or reduce() for the
        // reduced form.
        return new ValidationResultImpl();
    }

    /**
     * Create a ValidationResult with optional error and warning message.
     *
     * @param errorMsg Optional error message.
     * @param warnMsg  Optional warning message.
     * @return A new ValidationResult.
     */
    static ValidationResult create(@Nullable ValidationMessage errorMsg,
                                   @Nullable ValidationMessage warnMsg) {
        return new ValidationResultImpl(errorMsg, warnMsg);
    }

    /**
     * Copy constructor. Creates a copy of another ValidationResult.
     *
     * @param other The other ValidationResult.
     * @return A new ValidationResult.
     */
    static ValidationResult create(@Nonnull ValidationResult other) {
        return new ValidationResultImpl(other);
    }

    /**
     * Add a list element with an existing ValidationResult.
     *
     * @param child Other ValidationResult to be added as a list element.
     * @return this
     */
    ValidationResult add(ValidationResult child);

    /**
     * Add a list element at a specific index with an existing ValidationResult.
     * Adding missing elements might add null values.
     * Adding values beyond missing elements might result in elements throwing an
     * IndexOutOfBoundsException.
     *
     * @param index Position in the list. Adding missing elements might add null values.
     *              Adding values beyond missing elements might result in elements throwing an
     *              IndexOutOfBoundsException.
     * @param child Other ValidationResult to be added as a list element.
     * @return this
     */
    ValidationResult add(int index, ValidationResult child);

    /**
     * Add a map element with a key and an existing ValidationResult.
     *
     * @param key   Key to be used.
     * @param child Other ValidationResult to be added as a list element.
     * @return this
     */
    ValidationResult add(String key, ValidationResult child);

    /**
     * Add a map element with an Error and Warning
     *
     * @param key          Key to be associated with the message.
     * @param errorMessage Error message or null.
     * @param warnMessage  Warning message or null.
     * @return this
     */
    ValidationResult add(String key, @Nullable ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage);

    /**
     * Add a list element
     *
     * @param index        Position in the list. Missing elements might add null values.
     *                     Adding values beyond missing elements might result in elements throwing an
     *                     IndexOutOfBoundsException.
     * @param errorMessage Error message or null.
     * @param warnMessage  Warning message or null.
     * @return this
     */
    ValidationResult add(int index, @Nullable ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage);

    /**
     * Add a map element with a Error and Warning
     *
     * @param key          Key to be associated with the message.
     * @param errorMessage Error message or null.
     * @param warnMessage  Warning message or null.
     * @return this
     */
    default ValidationResult add(@Nonnull String key, @Nullable String errorMessage, @Nullable String warnMessage) {
        // A null string stays null instead of becoming an empty message, so either side can be
        // left out.
        ValidationMessage errorValidationMessage = errorMessage == null ? null : ValidationMessage.create(errorMessage);
        ValidationMessage warnValidationMessage = warnMessage == null ? null : ValidationMessage.create(warnMessage);
        return add(key, errorValidationMessage, warnValidationMessage);
    }

    /**
     * Add a map element with an Error
     *
     * @param key          Key to be associated with the error message.
     * @param errorMessage Error message.
     * @return this
     */
    default ValidationResult add(String key, @Nonnull String errorMessage) {
        // Error-only shortcut. The warning slot is passed as null.
        return add(key, ValidationMessage.create(errorMessage), null);
    }

    /**
     * Add a list element with an Error and Warning
     * At least one of the parameters must not be null.
     *
     * @param index        Position in the list. Missing elements might add null values.
     *                     Adding values beyond missing elements might result in elements throwing an
     *                     IndexOutOfBoundsException.
     * @param errorMessage Error message or null.
     * @param warnMessage  Warning message or null.
     * @return this
     * @throws IllegalArgumentException if both errorMessage and warnMessage are null.
     */
    default ValidationResult add(int index, @Nullable String errorMessage, @Nullable String warnMessage) {
        // An index entry with neither message is rejected before any message object is created, so
        // nothing is added when this throws.
        if (errorMessage == null && warnMessage == null) {
            throw new IllegalArgumentException("Either erroMessage or warnMessage must not be null");
        }
        ValidationMessage warnValidationMessage = warnMessage == null ? null : ValidationMessage.create(warnMessage);
        ValidationMessage errorValidationMessage = errorMessage == null ? null : ValidationMessage.create(errorMessage);
        return add(index, errorValidationMessage, warnValidationMessage);
    }

    /**
     * Add a list element with an error message.
     *
     * @param index        Position in the list. Missing elements might add null values.
     *                     Adding values beyond missing elements might result in elements throwing an
     *                     IndexOutOfBoundsException.
     * @param errorMessage Required error message.
     * @return this
     */
    default ValidationResult add(int index, String errorMessage) {
        // Error-only shortcut for list entries. The warning is null and the index rules of
        // add(int, ...) apply.
        return add(index, ValidationMessage.create(errorMessage), null);
    }

    /**
     * Add an error message.
     *
     * @param errorMessage Error message.
     * @return this
     */
    ValidationResult addError(ValidationMessage errorMessage);

    /**
     * Add an error message.
     *
     * @param errorMessage Error message.
     * @return this
     */
    default ValidationResult addError(String errorMessage) {
        // The text is wrapped with ValidationMessage.create and added like any other error.
        return addError(ValidationMessage.create(errorMessage));
    }

    /**
     * Add a warning message.
     *
     * @param warningMessage Warning message.
     * @return this
     */
    ValidationResult addWarning(ValidationMessage warningMessage);

    /**
     * Add a warning message.
     *
     * @param warningMessage Warning message.
     * @return this
     */
    default ValidationResult addWarning(String warningMessage) {
        // The text is wrapped with ValidationMessage.create and added like any other warning.
        return addWarning(ValidationMessage.create(warningMessage));
    }

    /**
     * Get own error messages. Does not return child errors.
     *
     * @return List of own error messages.
     */
    @Nonnull
    List<ValidationMessage> getErrors();

    /**
     * Get own warning messages. Does not return child warnings.
     *
     * @return List of own warning messages.
     */
    @Nonnull
    List<ValidationMessage> getWarnings();

    /**
     * Returns a map of associated child ValidationResults by id.
     *
     * @return Map of id-ValidationResult pairs.
     */
    @Nonnull
    Map<String, ValidationResult> getMap();

    /**
     * Returns a list of associated child ValidationResults.
     *
     * @return List of ValidationResult.
     */
    @Nonnull
    List<ValidationResult> getList();

    /**
     * If neither this nor any child has errors, regardless if there are warnings or not, this method returns true.
     * Null children are ignored.
     *
     * @return True if there are no errors.
     */
    boolean isValid();

    /**
     * Removes all child ValidationResults that do not have any messages.
     * Child ValidationResults are checked recursively and removed if neither
     * the ValidationResult nor any of it's childs have warnings or errors.
     *
     * @return this
     */
    ValidationResult removeEmptyChildren();

    /**
     * Checks if this ValidationResult has any child ValidationResults.
     * Child List and Map entries that contain null values are considered as children
     * and counted in.
     *
     * @return true if there are any children in the list or map, null values count.
     */
    boolean hasChildren();

    /**
     * Checks if this ValidationResult or any of it's children have a warning.
     * Does not check if the ValidationResult is valid, only considers warnings.
     *
     * @return true if at least one ValiationResult or child has a warning.
     */
    boolean isContainsWarnings();

    /**
     * Serializes this object and all it's children to a JSON string.
     *
     * @return JSON string with the representation of this object.
     * @throws JsonSerializationFailedException if the serialization fails.
     */
    String asJson();

    /**
     * Reduces unnecessary nesting of ValidationResults, removes completely empty elements and
     * unnecessary information, such as valid state of children, and creates a new and simplified
     * representation of the result.
     * <p>
     * All unnecessary nesting, empty elements and unnecessary information is removed.
     * </p>
     *
     * @return Simplified ValidationResult.
     */

    ValidationResult reduce();


    /**
     * Should be used in the end to simplify the result.
     * All unnecessary nesting, empty elements and unnecessary information is removed.
     *
     * @return Simplified ValidationResult that only contains errors.
     */

    ValidationResult reduceToErrors();

    /**
     * Reduces unnecessary nesting of ValidationResults, removes completely empty elements and
     * unnecessary information, such as valid state of children, and creates a new and simplified
     * representation of the result.
     * <p>
     * All unnecessary nesting, empty elements and unnecessary information is removed.
     * </p>
     *
     * @return SimplifiedValidationResult.
     * @see #reduce()
     */
    @Nonnull
    default SimplifiedValidationResult simplify() {
        // reduce() runs on every call, and the returned object wraps its output. Later changes to
        // this result do not reach an already returned simplification through this method.
        return new SimplifiedValidationResult(reduce());
    }

    /**
     * Should be used in the end to simplify the result.
     * All unnecessary nesting, empty elements and unnecessary information is removed.
     * Result contains only error messages. All warnings are removed.
     * <p>
     * All unnecessary nesting, empty elements and unnecessary information is removed.
     * </p>
     *
     * @return SimplifiedValidationResult.
     * @see #reduceToErrors()
     */
    @Nonnull
    default SimplifiedValidationResult simplifyToErrors() {
        // Built on reduceToErrors instead of reduce, so the simplified result holds no warnings.
        return new SimplifiedValidationResult(reduceToErrors());
    }
}
