// Stand-in for the host's atlassian-scheduler API: an interval schedule with its first run.
package com.atlassian.scheduler.config;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Schedule {

    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(final long intervalInMillis, final Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
    }

    /**
     * @param intervalInMillis 0 runs the job once
     * @param firstRunTime     null runs it first now
     */
    @Nonnull
    public static Schedule forInterval(final long intervalInMillis, @Nullable final Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    @Nullable
    public Date getFirstRunTime() {
        return firstRunTime;
    }
}
