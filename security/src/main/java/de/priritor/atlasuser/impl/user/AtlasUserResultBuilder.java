package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A builder class for creating AtlasUserResult instances.
 */
public class AtlasUserResultBuilder {

    private final AtlasUserReference atlasUserReference;
    /**
     * These defaults mean that a builder given only a reference builds a successful, not simulated
     * NOT_MODIFIED result with error type NONE and no messages.
     */
    private boolean simulated = false;

    private AtlasUserResult.Operation operation = AtlasUserResult.Operation.NOT_MODIFIED;
    private AtlasUser inputUser;
    private AtlasUser initialUser;
    private AtlasUser resultingUser;

    private AtlasUserResult.ErrorType errorType = AtlasUserResult.ErrorType.NONE;
    private List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;

    /**
     * This holds the result of removing the user from its source directory on a move. It stays
     * null for every other operation.
     */
    private ImmutableAtlasUserResult removeInOtherResult = null;

    /**
     * Creates a new AtlasUserResultBuilder with the specified user reference.
     *
     * @param atlasUserReference the user reference this result is associated with
     */
    public AtlasUserResultBuilder(AtlasUserReference atlasUserReference) {
        this.atlasUserReference = atlasUserReference;
    }

    /**
     * Sets whether the operation was simulated or not.
     *
     * @param simulated whether the operation was simulated or not
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder simulated(boolean simulated) {
        this.simulated = simulated;
        return this;
    }

    /**
     * Sets the operation performed during the operation resulting in this result.
     *
     * @param operation the operation performed
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder operation(AtlasUserResult.Operation operation) {
        this.operation = operation;
        return this;
    }

    /**
     * Sets the operation to updated if there has not been an add operation before.
     *
     * @return the result builder containing the updated operation
     */
    public AtlasUserResultBuilder updatedIfNotAdded() {
        // ADDED is kept, so group and attribute changes made while creating a user do not turn the
        // result into UPDATED. Any other operation becomes UPDATED.
        if (operation != AtlasUserResult.Operation.ADDED) {
            operation  = AtlasUserResult.Operation.UPDATED;
        }
        return this;
    }

    /**
     * Returns the operation performed during the operation resulting in this result.
     *
     * @return the operation performed
     */
    public AtlasUserResult.Operation getOperation() {
        return operation;
    }

    /**
     * Sets the input AtlasUser for the operation resulting in this result.
     *
     * @param inputUser the input AtlasUser
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder inputUser(AtlasUser inputUser) {
        this.inputUser = inputUser;
        return this;
    }

    /**
     * Sets the initial state of the AtlasUser before the operation resulting in this result was performed.
     *
     * @param initialUser the initial AtlasUser state
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder initialUser(AtlasUser initialUser) {
        this.initialUser = initialUser;
        return this;
    }

    /**
     * Sets the resulting AtlasUser after the operation resulting in this result was performed.
     *
     * @param resultingUser the resulting AtlasUser state
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder resultingUser(AtlasUser resultingUser) {
        this.resultingUser = resultingUser;
        return this;
    }

    /**
     * Sets the type of error that occurred during the operation resulting in this result and marks
     * the operation as failed.
     *
     * @param errorType the error type
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder errorType(AtlasUserResult.ErrorType errorType) {
        // Any error type, NONE included, marks the operation FAILED. Call this before
        // operation(...) only if FAILED is meant to be overridden.
        this.errorType = errorType;
        operation = AtlasUserResult.Operation.FAILED;
        return this;
    }

    /**
     * Adds an error message and marks the operation as failed.
     *
     * @param errorString the error message
     * @return the AtlasUserResultBuilder.
     */
    public AtlasUserResultBuilder errorString(String errorString) {
        // The operation becomes FAILED even when the message is null or empty and is therefore not
        // recorded.
        addMessage(errorString);
        operation = AtlasUserResult.Operation.FAILED;
        return this;
    }

    /**
     * Adds a message associated with this result.
     *
     * @param message the message to add
     * @return this AtlasUserResultBuilder instance
     */
    @Nonnull
    public AtlasUserResultBuilder addMessage(@Nonnull String message) {
        // Null and empty messages are dropped, so the list only holds text that can be shown.
        if (!StringUtil.isNullOrEmpty(message)) {
            messages.add(message);
        }
        return this;
    }

    /**
     * Sets the messages associated with this result.
     *
     * @param messages the messages to set
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder messages(List<String> messages) {
        // The list is copied, so later changes to the caller's list do not reach this builder, and
        // addMessage never modifies the caller's list.
        this.messages = new ArrayList<>(messages);
        return this;
    }

    /**
     * Sets the exception information associated with this result and marks the operation as failed.
     *
     * @param exceptionInfo the exception information to set
     * @return this AtlasUserResultBuilder instance
     */
    @Nonnull
    public AtlasUserResultBuilder exceptionInfo(@Nonnull ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        operation = AtlasUserResult.Operation.FAILED;
        // The exception message is used only when no message exists yet. A more specific message
        // recorded earlier stays the only one.
        if (messages.isEmpty()) {
            errorString(exceptionInfo.getMessage());
        }
        // An error type set earlier, such as VALIDATION_FAILED, is kept. Only the default NONE or
        // a null value is replaced.
        if (errorType == null || errorType == AtlasUserResult.ErrorType.NONE) {
            errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
        }
        if (operation == null) {
            operation = AtlasUserResult.Operation.FAILED;
        }
        return this;
    }

    /**
     * Sets the remove result for another directory
     *
     * @param removeInOtherResult the remove user result for another directory
     * @return this AtlasUserResultBuilder instance
     */
    public AtlasUserResultBuilder removeInOtherResult(AtlasUserResult removeInOtherResult) {
        this.removeInOtherResult = ImmutableAtlasUserResult.from(removeInOtherResult);
        return this;
    }

    /**
     * Builds an immutable AtlasUserResult based on the current builder state.
     *
     * @throws NullPointerException if the atlasUserReference field is null
     * @return an AtlasUserResult instance
     */
    public AtlasUserResult build() {
        // Only the reference is required. Every other field may still be null or at its default
        // when building.
        Objects.requireNonNull(atlasUserReference);
        return new ImmutableAtlasUserResult(atlasUserReference,
                simulated, operation,
                inputUser, initialUser, resultingUser, errorType, messages, exceptionInfo,
                removeInOtherResult);
    }

}
