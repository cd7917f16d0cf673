/*
 * Immutable result of a login step, made only through its Builder, since the constructor is
 * private and copies the builder's four fields. builder(result) seeds a new builder with all four
 * values, so a caller can change one field and build an altered copy. Fields never set on the
 * builder stay null, or false for responseCommitted, and build() does not check them.
 */
package de.priritor.atlasauth.api;

import javax.annotation.Nonnull;

/**
 * The outcome of a login attempt; responseCommitted tells that a response (e.g. a redirect) has been sent already.
 */
public class AuthenticationResult {

    public enum Outcome {
        SUCCESS,
        FAILED,
        ERROR,
        SKIPPED,
        ALREADY_AUTHORIZED,
        LOGOUT,
        SD_LOGOUT_STEP_1,
        SD_LOGOUT_STEP_2
    }

    private final Outcome outcome;
    private final String message;
    private final AuthenticationInformation authenticationInformation;
    private final boolean responseCommitted;

    private AuthenticationResult(final Builder builder) {
        this.outcome = builder.outcome;
        this.message = builder.message;
        this.authenticationInformation = builder.authenticationInformation;
        this.responseCommitted = builder.responseCommitted;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy shares the same AuthenticationInformation reference as the original result.
     */
    @Nonnull
    public static Builder builder(@Nonnull final AuthenticationResult result) {
        return new Builder()
                .outcome(result.outcome)
                .message(result.message)
                .authenticationInformation(result.authenticationInformation)
                .responseCommitted(result.responseCommitted);
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public String getMessage() {
        return message;
    }

    public boolean isResponseCommitted() {
        return responseCommitted;
    }

    public static class Builder {
        private Outcome outcome;
        private String message;
        private AuthenticationInformation authenticationInformation;
        private boolean responseCommitted;

        public Builder outcome(final Outcome outcome) {
            this.outcome = outcome;
            return this;
        }

        public Builder message(final String message) {
            this.message = message;
            return this;
        }

        public Builder authenticationInformation(final AuthenticationInformation authenticationInformation) {
            this.authenticationInformation = authenticationInformation;
            return this;
        }

        public Builder responseCommitted(final boolean responseCommitted) {
            this.responseCommitted = responseCommitted;
            return this;
        }

        /**
         * Each call makes a new result from the builder's current fields, so a builder can be
         * reused after build().
         */
        public AuthenticationResult build() {
            return new AuthenticationResult(this);
        }
    }
}
