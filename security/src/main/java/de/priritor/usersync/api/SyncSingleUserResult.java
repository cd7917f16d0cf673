/*
 * Immutable result of a single-user sync: a status, an optional message and the optional write
 * result, which it exposes through GenericUserSyncResult.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of a single-user sync: whether the connector found the user, and the result of writing it.
 */
public class SyncSingleUserResult implements GenericUserSyncResult {

    public enum Status {
        SYNCED,
        NOT_FOUND,
        FILTERED,
        FAILED
    }

    @Nonnull
    private final Status status;
    @Nullable
    private final String message;
    @Nullable
    private final AtlasUserResult atlasUserResult;

    /**
     * Nothing ties the status to the other fields; any combination is accepted.
     */
    public SyncSingleUserResult(@Nonnull final Status status, @Nullable final String message, @Nullable final AtlasUserResult atlasUserResult) {
        this.status = status;
        this.message = message;
        this.atlasUserResult = atlasUserResult;
    }

    @Nonnull
    public Status getStatus() {
        return status;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    @Override
    public AtlasUserResult getAtlasUserResult() {
        return atlasUserResult;
    }
}
