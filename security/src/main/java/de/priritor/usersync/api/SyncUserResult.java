/*
 * Serializable result of syncing one user, holding an optional message and an optional write
 * result; isSuccess and getOperation judge from the write result and treat its absence as failure.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of syncing one user: the {@link AtlasUserResult} of the write, or a message when there is none.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public class SyncUserResult implements GenericUserSyncResult {

    /**
     * Jackson reads and writes the fields directly and ignores getters, so isSuccess and
     * getOperation are not in the JSON; null fields are left out and unknown properties are
     * skipped when reading.
     */
    private final String message;
    private final AtlasUserResult atlasUserResult;

    /**
     * Package-private and used by Jackson when reading, mapping the properties "message" and
     * "atlasUserResult"; other code goes through create.
     */
    @JsonCreator
    SyncUserResult(@JsonProperty("message") @Nullable final String message,
                   @JsonProperty("atlasUserResult") @Nullable final AtlasUserResult atlasUserResult) {
        this.message = message;
        this.atlasUserResult = atlasUserResult;
    }

    @Nonnull
    public static SyncUserResult create(@Nullable final String message, @Nullable final AtlasUserResult atlasUserResult) {
        return new SyncUserResult(message, atlasUserResult);
    }

    public boolean isSuccess() {
        // False when there is no write result, whatever the message says.
        return atlasUserResult != null && atlasUserResult.isSuccess();
    }

    @Nonnull
    public AtlasUserResult.Operation getOperation() {
        // Without a write result the operation is reported as FAILED.
        return atlasUserResult == null ? AtlasUserResult.Operation.FAILED : atlasUserResult.getOperation();
    }

    @Nullable
    @Override
    public AtlasUserResult getAtlasUserResult() {
        return atlasUserResult;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
