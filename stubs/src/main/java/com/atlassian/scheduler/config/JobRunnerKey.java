// Stand-in for the host's atlassian-scheduler API: the key under which a JobRunner is registered.
package com.atlassian.scheduler.config;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class JobRunnerKey {

    private final String key;

    private JobRunnerKey(final String key) {
        this.key = key;
    }

    @Nonnull
    public static JobRunnerKey of(@Nonnull final String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JobRunnerKey && Objects.equals(key, ((JobRunnerKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
