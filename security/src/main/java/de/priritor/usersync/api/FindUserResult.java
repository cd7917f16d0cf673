/*
 * Immutable outcome of looking up one user, built only through the static factories because the
 * constructor is private. Each factory fixes the status and which fields are set: found and
 * preFiltered carry the attributes, notFound and preFiltered carry a fixed message, and failed
 * carries only a caller-supplied message.
 */
package de.priritor.usersync.api;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of looking up one user in the connector's backend for a single-user sync.
 */
public class FindUserResult {

    public enum Status {
        FOUND,
        NOT_FOUND,
        /**
         * Found, but outside the required groups.
         */
        PRE_FILTERED,
        FAILED
    }

    @Nonnull
    private final Status status;
    @Nullable
    private final StructuredData userAttributes;
    @Nullable
    private final String message;

    private FindUserResult(@Nonnull final Status status, @Nullable final StructuredData userAttributes, @Nullable final String message) {
        this.status = status;
        this.userAttributes = userAttributes;
        this.message = message;
    }

    @Nonnull
    public static FindUserResult found(@Nonnull final StructuredData userAttributes) {
        return new FindUserResult(Status.FOUND, userAttributes, null);
    }

    @Nonnull
    public static FindUserResult notFound() {
        return new FindUserResult(Status.NOT_FOUND, null, "User not found");
    }

    @Nonnull
    public static FindUserResult preFiltered(@Nonnull final StructuredData userAttributes) {
        return new FindUserResult(Status.PRE_FILTERED, userAttributes, "User is not a member of the required groups");
    }

    @Nonnull
    public static FindUserResult failed(@Nonnull final Exception exception) {
        // The exception's message is used as is and may be null; the exception itself is not kept.
        return failed(exception.getMessage());
    }

    @Nonnull
    public static FindUserResult failed(@Nullable final String message) {
        return new FindUserResult(Status.FAILED, null, message);
    }

    @Nonnull
    public Status getStatus() {
        return status;
    }

    /**
     * Null for NOT_FOUND and FAILED.
     */
    @Nullable
    public StructuredData getUserAttributes() {
        return userAttributes;
    }

    /**
     * Null for FOUND, and possibly for FAILED.
     */
    @Nullable
    public String getMessage() {
        return message;
    }
}
