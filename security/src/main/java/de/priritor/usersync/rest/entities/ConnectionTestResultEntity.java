/*
 * Holds a connection test's outcome as a list of per-endpoint results, and the whole test counts
 * as passed only when each entry reports success. Entries come from two factory methods, one
 * without and one with an error message.
 */
package de.priritor.usersync.rest.entities;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of a connector's connection test: one entry per endpoint tried.
 */
public class ConnectionTestResultEntity {

    @Nonnull
    private final List<EndpointResult> endpointResults;

    /**
     * The list is stored as passed in, not copied, so later changes by the caller show through
     * getEndpointResults.
     */
    public ConnectionTestResultEntity(@Nonnull final List<EndpointResult> endpointResults) {
        this.endpointResults = endpointResults;
    }

    /**
     * allMatch is true on an empty stream, so a test with no endpoint results counts as a success.
     */
    public boolean isSuccess() {
        return endpointResults.stream().allMatch(EndpointResult::isSuccess);
    }

    @Nonnull
    public List<EndpointResult> getEndpointResults() {
        return endpointResults;
    }

    /**
     * One endpoint's outcome: name, URL, success flag, status text, optional response body and an
     * error message that only createError sets.
     */
    public static class EndpointResult {
        private final String name;
        private final String url;
        private final boolean success;
        private final String status;
        @Nullable
        private final String body;
        @Nullable
        private final String errorMessage;

        /**
         * Private, so instances come only from create and createError.
         */
        private EndpointResult(final String name, final String url, final boolean success, final String status, @Nullable final String body,
                               @Nullable final String errorMessage) {
            this.name = name;
            this.url = url;
            this.success = success;
            this.status = status;
            this.body = body;
            this.errorMessage = errorMessage;
        }

        @Nonnull
        public static EndpointResult create(final String name, final String url, final boolean success, final String status, @Nullable final String body) {
            // Always leaves errorMessage null.
            return new EndpointResult(name, url, success, status, body, null);
        }

        @Nonnull
        public static EndpointResult createError(final String name, final String url, final boolean success, final String status, @Nullable final String body,
                                                 final String errorMessage) {
            // The success flag is taken as given, not forced to false; AbstractConnector passes
            // false together with a "FAIL" status.
            return new EndpointResult(name, url, success, status, body, errorMessage);
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getStatus() {
            return status;
        }

        @Nullable
        public String getBody() {
            return body;
        }

        @Nullable
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
