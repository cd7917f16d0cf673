/*
 * Describes the status of a long-running task as returned to HTTP clients: its state, optional
 * refresh and cancel URLs, the expected time until something changes, a completion percentage and
 * an optional result. Both factory methods build the default implementation. toResponse hands the
 * entity to Utils, which turns it into a 200 OK response with no-cache headers.
 */
package de.priritor.commons.task.api;

import de.priritor.commons.task.impl.DefaultLongRunningTaskStatusEntity;
import de.priritor.commons.task.impl.Utils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

public interface LongRunningTaskStatusEntity<T> {

    static <T> LongRunningTaskStatusEntity<T> create(final Task.Status status, final T result) {
        return new DefaultLongRunningTaskStatusEntity<>(status, result);
    }

    static <T> LongRunningTaskStatusEntity<T> create(@Nonnull final Task.Status status,
                                                     @Nullable final String refreshUrl, @Nonnull final Integer refreshIn,
                                                     @Nonnull final Integer donePercentage,
                                                     @Nullable final String cancelUrl,
                                                     @Nullable final T result) {
        return new DefaultLongRunningTaskStatusEntity<>(status, refreshUrl, refreshIn, donePercentage, cancelUrl,
                                                        result);
    }

    @Nullable
    String getRefreshUrl();

    /**
     * Expected time until something changes
     */
    @Nullable
    Integer getRefreshIn();

    @Nullable
    String getCancelUrl();

    @Nullable
    Integer getDonePercentage();

    @Nullable
    T getResult();

    @Nonnull
    Task.Status getStatus();

    default Response toResponse() {
        return Utils.toOkResponse(this);
    }
}
