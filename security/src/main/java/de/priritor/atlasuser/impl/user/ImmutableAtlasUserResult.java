/*
 * Immutable record of one user operation's outcome. It can be copied from another AtlasUserResult,
 * created inside the package, or read back from JSON. Both constructors compute the diff between
 * the initial and resulting user and format the timestamp. The package constructor also stamps the
 * current time and derives the modified flag from the operation, while the JSON creator takes both
 * values as given. Jackson writes the fields directly, and fromJson reads them back through the
 * annotated constructor, recursing into the nested removeInOtherResult.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.DiffUtil;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * NON_NULL drops absent users, messages, exception info, diff and nested result from the JSON.
 * Field visibility ANY with getters off means the private fields, not the Optional-returning
 * getters, define the JSON shape.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE
)
public class ImmutableAtlasUserResult implements AtlasUserResult {

    private final AtlasUserReference reference;
    private final boolean modified;
    private final long timestamp;
    private final boolean simulated;
    private final Operation operation;
    private final AtlasUser inputUser;
    private final AtlasUser initialUser;
    private final AtlasUser resultingUser;
    private final JsonNode diff;
    private final ErrorType errorType;
    private final List<String> messages;
    private final ExceptionInfo exceptionInfo;
    /**
     * Nested result of the same type; from converts it recursively, so the whole chain is of this
     * immutable class.
     */
    private final ImmutableAtlasUserResult removeInOtherResult;

    /**
     * Shared by all instances and used only by fromJson.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Derived from timestamp in both constructors and written to JSON alongside it.
     */
    private final String timestampAsString;


    /**
     * Instance field initializers run before either constructor body, so dateFormat is ready when
     * the constructors format the timestamp. JsonIgnore keeps it out of JSON despite field
     * visibility ANY. The X pattern yields an offset such as Z or +02 in the JVM default time
     * zone.
     */
    @JsonIgnore
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

    /**
     * Returns null for null and the same instance for an ImmutableAtlasUserResult. Any other
     * implementation is copied through the package constructor, so the copy gets a new timestamp
     * and a modified flag recomputed from the operation instead of the source's values.
     */
    static ImmutableAtlasUserResult from(@Nullable AtlasUserResult other) {
        if (other == null) {
            return null;
        } else if (other instanceof ImmutableAtlasUserResult) {
            return (ImmutableAtlasUserResult) other;
        } else {
            return new ImmutableAtlasUserResult(
                other.getReference(), other.isSimulated(), other.getOperation(),
                other.getInputUser().orElse(null),
                other.getInitialUser().orElse(null),
                other.getResultingUser().orElse(null),
                other.getErrorType(),
                other.getMessages().orElse(null),
                other.getExceptionInfo().orElse(null),
                from(other.getRemoveInOtherResult().orElse(null)));
        }
    }

    ImmutableAtlasUserResult(@Nonnull AtlasUserReference reference,
                             boolean simulated,
                             @Nonnull Operation operation,
                             @Nullable AtlasUser inputUser,
                             @Nullable AtlasUser initialUser,
                             @Nullable AtlasUser resultingUser,
                             @Nonnull ErrorType errorType,
                             @Nullable List<String> messages,
                             @Nullable ExceptionInfo exceptionInfo,
                             @Nullable ImmutableAtlasUserResult removeInOtherResult
    ) {

        this.reference = reference;
        this.simulated = simulated;
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.operation = operation;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        this.removeInOtherResult = removeInOtherResult;
        // One clock reading feeds both timestamp and timestampAsString, so the two always agree.
        this.timestamp = System.currentTimeMillis();
        this.timestampAsString = dateFormat.format(new Date(timestamp));
        // Here modified follows from the operation alone, unlike the JSON constructor, which keeps
        // the serialized flag.
        this.modified = AtlasUserResult.isModified(operation);
        this.diff = DiffUtil.diff(initialUser, resultingUser);
    }

    /**
     * Jackson entry point; diff and timestampAsString are not parameters but are rebuilt from the
     * users and timestamp passed in.
     */
    @SuppressWarnings("NullableProblems")
    @JsonCreator
    public ImmutableAtlasUserResult(@JsonProperty("reference") @Nonnull ImmutableAtlasUserReference reference,
                                    @JsonProperty("simulated") @Nullable Boolean simulatedParam,
                                    @JsonProperty("operation") @Nonnull Operation operation,
                                    @JsonProperty("inputUser") @Nullable ImmutableAtlasUser inputUser,
                                    @JsonProperty("initialUser") @Nullable ImmutableAtlasUser initialUser,
                                    @JsonProperty("resultingUser") @Nullable ImmutableAtlasUser resultingUser,
                                    @JsonProperty("errorType") @Nonnull ErrorType errorType,
                                    @JsonProperty("messages") @Nullable List<String> messages,
                                    @JsonProperty("exceptionInfo") @Nullable ExceptionInfoImpl exceptionInfo,
                                    @JsonProperty("modified") boolean modified,
                                    @JsonProperty("timestamp") long timestamp,
                                    @JsonProperty("removeInOtherResult") @Nullable ImmutableAtlasUserResult removeInOtherResult) {

        // A missing or null simulated property reads as false.
        if (simulatedParam != null) {
            this.simulated = simulatedParam;
        } else {
            this.simulated = false;
        }
        this.operation = operation;
        this.errorType = errorType;
        this.reference = reference;
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        // modified and timestamp are taken from the JSON as they stand, so a round trip keeps the
        // original creation time.
        this.modified = modified;
        this.timestamp = timestamp;
        this.removeInOtherResult = removeInOtherResult;

        this.diff = DiffUtil.diff(initialUser, resultingUser);

        this.timestampAsString = dateFormat.format(new Date(timestamp));
    }

    /**
     * An IOException from malformed JSON or unreadable values is rethrown as
     * AtlasUserRuntimeException, so callers handle no checked exception.
     */
    public static ImmutableAtlasUserResult fromJson(String json) {
        try {
            return objectMapper.readValue(json, ImmutableAtlasUserResult.class);
        } catch (IOException e) {
            throw new AtlasUserRuntimeException(e);
        }
    }

    @Override
    @Nonnull
    public AtlasUserReference getReference() {
        return reference;
    }

    @Override
    @Nonnull
    public Operation getOperation() {
        return operation;
    }

    @Override
    @Nonnull
    public Optional<AtlasUser> getInputUser() {
        return Optional.ofNullable(inputUser);
    }

    @Override
    @Nonnull
    public Optional<AtlasUser> getInitialUser() {
        return Optional.ofNullable(initialUser);
    }

    @Override
    @Nonnull
    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(resultingUser);
    }

    @Override
    @Nonnull
    public Optional<ExceptionInfo> getExceptionInfo() {
        return Optional.ofNullable(exceptionInfo);
    }

    @Override
    @Nonnull
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }

    @Override
    @Nonnull
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    @Nonnull
    public Optional<AtlasUserResult> getRemoveInOtherResult() {
        return Optional.ofNullable(removeInOtherResult);
    }

    @Override
    public boolean isSimulated() {
        return simulated;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    @JsonIgnore
    public boolean isNotFound() {
        // True only for ErrorType.NOT_FOUND; JsonIgnore keeps this derived flag out of the JSON.
        return errorType == ErrorType.NOT_FOUND;
    }

    @Override
    @JsonIgnore
    public boolean isSuccess() {
        // Depends only on the operation: anything other than FAILED counts as success whatever the
        // errorType.
        return operation != Operation.FAILED;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Nonnull
    @Override
    public String getTimestampAsString() {
        return timestampAsString;
    }

    @Override
    @Nonnull
    public Optional<JsonNode> getDiff() {
        // Empty when DiffUtil returned null for the pair of users.
        return Optional.ofNullable(diff);
    }
}
