// Stand-in for the host's atlassian-scheduler API: the id of a scheduled job.
package com.atlassian.scheduler.config;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class JobId {

    private final String id;

    private JobId(final String id) {
        this.id = id;
    }

    @Nonnull
    public static JobId of(@Nonnull final String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JobId && Objects.equals(id, ((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
