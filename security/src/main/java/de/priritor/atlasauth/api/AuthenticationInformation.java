/*
 * Immutable holder for the user name to log in, built through a mutable Builder. build() takes the
 * builder's current name, so one builder can make several objects, and a null name is accepted
 * without a check.
 */
package de.priritor.atlasauth.api;

import javax.annotation.Nonnull;

/**
 * Who is to be logged in.
 */
public class AuthenticationInformation {

    private final String username;

    private AuthenticationInformation(final String username) {
        this.username = username;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public String getUsername() {
        return username;
    }

    public static class Builder {
        private String username;

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        public AuthenticationInformation build() {
            return new AuthenticationInformation(username);
        }
    }
}
