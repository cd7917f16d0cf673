/*
 * Immutable implementation of the task status entity. The constructor turns a zero refreshIn or
 * donePercentage into null. The class-level JsonInclude NON_NULL setting makes Jackson leave out
 * every null field, so unset and zero values both disappear from the serialized form. The getters
 * return the stored fields unchanged.
 */
package de.priritor.commons.task.impl;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.commons.task.api.LongRunningTaskStatusEntity;
import de.priritor.commons.task.api.Task;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefaultLongRunningTaskStatusEntity<T> implements LongRunningTaskStatusEntity<T> {

    //----------------------------------------------------------------------------------------------------------------
    // other
    //----------------------------------------------------------------------------------------------------------------

    private final String refreshUrl;
    private final Integer refreshIn;
    private final Integer donePercentage;
    private final String cancelUrl;
    private final T result;
    private final Task.Status status;

    //----------------------------------------------------------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------------------------------------------------------

    public DefaultLongRunningTaskStatusEntity(final Task.Status status, final T result) {
        // In this status-and-result form the refresh, cancel and progress fields start out null.
        this(status, null, null, null, null, result);
    }

    public DefaultLongRunningTaskStatusEntity(
            final Task.Status status, @Nullable final String refreshUrl,
            @Nullable final Integer refreshIn,
            @Nullable final Integer donePercentage,
            @Nullable final String cancelUrl,
            @Nullable final T result) {
        // Status is stored without a check, so the @Nonnull on getStatus depends on callers
        // supplying one.
        this.status = status;
        this.refreshUrl = refreshUrl;
        // The null check must come first, because comparing an Integer with 0 unboxes it and would
        // throw on null. Here 0 becomes null, while a value such as 30 stays 30.
        this.refreshIn = refreshIn != null && refreshIn == 0 ? null : refreshIn;
        // This is the same normalization written the other way round: null or 0 yields null, and
        // any other value such as 40 is kept, with no clamping to the range 0 to 100.
        this.donePercentage = donePercentage == null || donePercentage == 0 ? null : donePercentage;
        this.cancelUrl = cancelUrl;
        this.result = result;
    }

    //----------------------------------------------------------------------------------------------------------------
    // overridden methods
    //----------------------------------------------------------------------------------------------------------------

    @Nonnull
    @Override
    public Task.Status getStatus() {
        return status;
    }

    @Nullable
    @Override
    public String getRefreshUrl() {
        return refreshUrl;
    }

    @Nullable
    @Override
    public Integer getRefreshIn() {
        return refreshIn;
    }

    @Nullable
    @Override
    public String getCancelUrl() {
        return cancelUrl;
    }

    @Nullable
    @Override
    public Integer getDonePercentage() {
        return donePercentage;
    }

    @Nullable
    @Override
    public T getResult() {
        return result;
    }
}
