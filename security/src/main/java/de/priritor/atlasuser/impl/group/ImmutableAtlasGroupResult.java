package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable implementation of AtlasGroupResult.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasGroupResult implements AtlasGroupResult {

    /**
     * A single mapper is shared by every call to fromJson. It is never reconfigured after
     * creation, so concurrent reads can use it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Nonnull
    private final AtlasGroupReference reference;
    /**
     * The success flag is taken from the caller and is never derived from errorType or operation,
     * so the two can disagree if a caller passes mismatched values.
     */
    private final boolean success;
    private final boolean modified;
    private final long timestamp;
    private final Operation operation;

    private final AtlasGroup inputGroup;
    private final AtlasGroup initialGroup;
    private final AtlasGroup resultingGroup;

    private final ErrorType errorType;
    private final List<String> messages;
    private final ExceptionInfo exceptionInfo;

    /**
     * Constructs an ImmutableAtlasGroupResult with the given parameters.
     */
    ImmutableAtlasGroupResult(@Nonnull AtlasGroupReference reference, // NOSONAR builder
                              boolean success, @Nullable Operation operation,
                              @Nullable AtlasGroup inputGroup, @Nullable AtlasGroup initialGroup, @Nullable AtlasGroup resultingGroup,
                              @Nullable ErrorType errorType, @Nullable List<String> messages, @Nullable ExceptionInfo exceptionInfo) {

        this.reference = reference;
        this.success = success;

        this.operation = operation;

        this.inputGroup = inputGroup;
        this.initialGroup = initialGroup;
        this.resultingGroup = resultingGroup;

        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;

        // The timestamp is when this object was built, not when the operation ran, so every copy
        // made through this constructor gets a new time.
        this.timestamp = System.currentTimeMillis();
        // The modified flag is true only for these five operations. Any other operation, or a null
        // one, gives false.
        this.modified = operation == Operation.ADDED || operation == Operation.DELETED || operation == Operation.UPDATED || operation == Operation.MEMBER_ADDED || operation == Operation.MEMBER_REMOVED;
    }

    /**
     * JSON creator constructor that restores an ImmutableAtlasGroupResult from its deserialized properties.
     */
    @JsonCreator
    public ImmutableAtlasGroupResult(@JsonProperty("reference") @Nonnull ImmutableAtlasGroupReference reference,
                                     @JsonProperty("success") boolean success, @JsonProperty("operation") @Nullable Operation operation,
                                     @JsonProperty("inputGroup") @Nullable ImmutableAtlasGroup inputGroup,
                                     @JsonProperty("initialGroup") @Nullable ImmutableAtlasGroup initialGroup,
                                     @JsonProperty("resultingGroup") @Nullable ImmutableAtlasGroup resultingGroup,
                                     @JsonProperty("errorType") @Nullable ErrorType errorType,
                                     @JsonProperty("messages") @Nullable List<String> messages,
                                     @JsonProperty("exceptionInfo") @Nullable ExceptionInfoImpl exceptionInfo,
                                     @JsonProperty("modified") boolean modified,
                                     @JsonProperty("timestamp") long timestamp) {

        // This constructor takes the concrete immutable types so Jackson knows what to build for
        // the interface-typed fields. With getters hidden, serialization writes the fields, and
        // their names must match these property names.
        this.reference = reference;
        this.success = success;

        this.operation = operation;

        this.inputGroup = inputGroup;
        this.initialGroup = initialGroup;
        this.resultingGroup = resultingGroup;

        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        // The modified flag and timestamp are restored from the JSON, not recomputed, so a round
        // trip keeps the original time. If the properties are missing, Jackson passes false and 0.
        this.modified = modified;
        this.timestamp = timestamp;
    }

    /**
     * Returns an ImmutableAtlasGroupResult object from the given AtlasGroupResult object. If the given
     * AtlasGroupResult is already an ImmutableAtlasGroupResult, it is returned as is. Otherwise,
     * a new ImmutableAtlasGroupResult is created from the given AtlasGroupResult.
     *
     * @param other The AtlasGroupResult to create the ImmutableAtlasGroupResult from.
     * @return The ImmutableAtlasGroupResult object.
     */
    static ImmutableAtlasGroupResult from(AtlasGroupResult other) {
        // A null input gives a null result, not an exception.
        if (other == null) {
            return null;
        }
        // An existing immutable result is returned as the same instance, without a copy.
        if (other instanceof ImmutableAtlasGroupResult) {
            return (ImmutableAtlasGroupResult) other;
        }
        // The timestamp and modified flag of other are not carried over. This constructor stamps
        // the current time and recomputes modified from the operation.
        return new ImmutableAtlasGroupResult(
                other.getReference(), other.isSuccess(), other.getOperation().orElse(null), other.getInputGroup().orElse(null), other.getInitialGroup().orElse(null), other.getResultingGroup().orElse(null),
                other.getErrorType().orElse(null), other.getMessages().orElse(null), other.getExceptionInfo().orElse(null));
    }

    /**
     * Converts a JSON string representation of an ImmutableAtlasGroupResult to an ImmutableAtlasGroupResult object.
     *
     * @param json The JSON string to convert.
     * @return The ImmutableAtlasGroupResult object.
     */
    public static ImmutableAtlasGroupResult fromJson(String json) {
        try {
            return objectMapper.readValue(json, ImmutableAtlasGroupResult.class);
        } catch (IOException e) {
            // Jackson's parse and mapping errors are IOExceptions, so any unreadable or mismatched
            // JSON surfaces as this unchecked exception.
            throw new AtlasUserRuntimeException(e);
        }
    }

    /**
     * Returns the reference for the Atlas group associated with this result.
     *
     * @return The reference for the Atlas group.
     */
    @Override
    @Nonnull
    public AtlasGroupReference getReference() {
        return reference;
    }

    /**
     * Returns the operation performed during the operation resulting in this result.
     *
     * @return The operation performed.
     */
    @Override
    @Nonnull
    public Optional<Operation> getOperation() {
        // These getters never return null. Absent values, including properties omitted from the
        // JSON because of NON_NULL, come back as empty Optionals.
        return Optional.ofNullable(operation);
    }

    /**
     * Returns the input AtlasGroup for the operation resulting in this result.
     *
     * @return The input AtlasGroup.
     */
    @Override
    @Nonnull
    public Optional<AtlasGroup> getInputGroup() {
        return Optional.ofNullable(inputGroup);
    }

    /**
     * Returns the initial state of the AtlasGroup before the operation resulting in this result was performed.
     *
     * @return The initial state of the AtlasGroup.
     */
    @Override
    @Nonnull
    public Optional<AtlasGroup> getInitialGroup() {
        return Optional.ofNullable(initialGroup);
    }

    /**
     * Returns the resulting AtlasGroup after the operation resulting in this result was performed.
     *
     * @return The resulting AtlasGroup.
     */
    @Override
    @Nonnull
    public Optional<AtlasGroup> getResultingGroup() {
        return Optional.ofNullable(resultingGroup);
    }

    /**
     * Returns an optional ExceptionInfo object that contains information about the exception that occurred, if any.
     *
     * @return An Optional containing the exception information if an exception occurred, otherwise an empty Optional.
     */
    @Override
    @Nonnull
    public Optional<ExceptionInfo> getExceptionInfo() {
        return Optional.ofNullable(exceptionInfo);
    }

    /**
     * Returns an optional list of messages associated with this result.
     *
     * @return An optional list of messages associated with this result.
     */
    @Override
    @Nonnull
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }

    /**
     * Returns the type of error that occurred during the operation resulting in this result, if any.
     *
     * @return An Optional containing the error type, if an error occurred, otherwise an empty Optional.
     */
    @Override
    @Nonnull
    public Optional<ErrorType> getErrorType() {
        return Optional.ofNullable(errorType);
    }

    /**
     * Returns a boolean value indicating whether the operation resulting in this result was successful.
     *
     * @return true if the operation was successful, otherwise false.
     */
    @Override
    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns a boolean value indicating whether any data was modified by the operation resulting in this result.
     *
     * @return true if data was modified, otherwise false.
     */
    @Override
    public boolean isModified() {
        return modified;
    }

    /**
     * Returns the timestamp indicating when this result was generated.
     *
     * @return The timestamp indicating when this result was generated.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
