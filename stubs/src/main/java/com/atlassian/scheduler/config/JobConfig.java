// Stand-in for the host's atlassian-scheduler API: which runner a job uses and its schedule.
package com.atlassian.scheduler.config;

import javax.annotation.Nonnull;

public final class JobConfig {

    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;

    private JobConfig(final JobRunnerKey jobRunnerKey, final Schedule schedule) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
    }

    @Nonnull
    public static JobConfig forJobRunnerKey(@Nonnull final JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, Schedule.forInterval(0, null));
    }

    @Nonnull
    public JobConfig withSchedule(@Nonnull final Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule);
    }

    @Nonnull
    public JobConfig withRunMode(@Nonnull final RunMode runMode) {
        // one node: every run mode runs here
        return this;
    }

    @Nonnull
    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    @Nonnull
    public Schedule getSchedule() {
        return schedule;
    }
}
