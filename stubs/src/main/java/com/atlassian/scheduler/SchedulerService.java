// Stand-in for the host's atlassian-scheduler SchedulerService: runs the registered job runners on an executor at their interval.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerService {

    private static final Logger logger = LoggerFactory.getLogger(SchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> jobRunners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    /**
     * All jobs share one daemon thread in this stub, so a long run delays the others; the host's
     * scheduler runs jobs on a pool of worker threads.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "scheduler-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public void registerJobRunner(@Nonnull final JobRunnerKey jobRunnerKey, @Nonnull final JobRunner jobRunner) {
        jobRunners.put(jobRunnerKey, jobRunner);
    }

    public void unregisterJobRunner(@Nonnull final JobRunnerKey jobRunnerKey) {
        jobRunners.remove(jobRunnerKey);
    }

    /**
     * Schedules the job (replacing one of the same id); its runner is looked up by key at each run.
     */
    public void scheduleJob(@Nonnull final JobId jobId, @Nonnull final JobConfig jobConfig) throws SchedulerServiceException {
        final Schedule schedule = jobConfig.getSchedule();
        final long delay = schedule.getFirstRunTime() == null
                ? 0 : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
        final Runnable run = () -> runJob(jobId, jobConfig.getJobRunnerKey());
        unscheduleJob(jobId);
        try {
            jobs.put(jobId, schedule.getIntervalInMillis() > 0
                    ? executor.scheduleAtFixedRate(run, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS)
                    : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
        } catch (final RejectedExecutionException e) {
            throw new SchedulerServiceException("Job " + jobId + " could not be scheduled", e);
        }
    }

    public void unscheduleJob(@Nonnull final JobId jobId) {
        final ScheduledFuture<?> job = jobs.remove(jobId);
        if (job != null) {
            job.cancel(false);
        }
    }

    private void runJob(final JobId jobId, final JobRunnerKey jobRunnerKey) {
        final JobRunner jobRunner = jobRunners.get(jobRunnerKey);
        if (jobRunner == null) {
            logger.warn("No job runner registered for {}, job {} skipped", jobRunnerKey, jobId);
            return;
        }
        try {
            jobRunner.runJob(new JobRunnerRequest());
        } catch (final RuntimeException e) {
            logger.error("Job {} failed", jobId, e);
        }
    }
}
