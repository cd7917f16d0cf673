package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.heartbeat.HeartbeatReceiver;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Scheduler job that marks syncs DEAD once their heartbeats stop. It registers and schedules
 * itself on construction and undoes both in destroy.
 */
@Named("syncStatusCheck")
public class SyncStatusCheck implements JobRunner, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(SyncStatusCheck.class);

    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(SyncStatusCheck.class.getCanonicalName());
    /**
     * Fixed id, so scheduling again with it replaces the earlier job.
     */
    private final JobId jobId = JobId.of(SyncStatusCheck.class.getCanonicalName());

    private static final Random RANDOM = new SecureRandom();


    private final SyncStatusRepository syncStatusRepository;

    private final HeartbeatReceiver heartbeatReceiver;

    private final SchedulerService schedulerService;

    /*
     * Maximum age of a heartbeat in milliseconds. If a sync has not sent a heartbeat for this time, it is considered dead.
     * <p>
     * Sync heartbeats are checked every minute; 100000 ms (~2min) leaves room for missed heartbeats.
     */
    public static final long MAX_HEARTBEAT_AGE = 100000L;

    @Inject
    public SyncStatusCheck(final SyncStatusRepository syncStatusRepository, final HeartbeatReceiver heartbeatReceiver,
                           @ComponentImport final SchedulerService schedulerService) {
        this.syncStatusRepository = syncStatusRepository;
        this.heartbeatReceiver = heartbeatReceiver;
        this.schedulerService = schedulerService;
        // The runner is registered before the job is scheduled, so that every run has a runner.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        scheduleSyncStatusCheck();
    }


    /**
     * Schedules the job to run every minute, once per cluster.
     * <p>
     * The first run is scheduled at least 15sec from now, plus a random offset up to 10 sec, so that the first runs
     * are staggered.
     **/
    public void scheduleSyncStatusCheck() {
        // Between 15 s and just under 25 s from now; a draw of 4000 puts the first run 19 s ahead.
        final Date firstRun = new Date(System.currentTimeMillis() + 15000L + RANDOM.nextInt(10000));

        final int intervalInMillis = 60000; // run every minute
        final JobConfig jobConfig =
                JobConfig.forJobRunnerKey(JOB_RUNNER_KEY).withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

        try {
            logger.info("Scheduling SyncStatus check Job {} with the interval {}, first run is {} ", jobId, intervalInMillis,
                    firstRun);
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (final SchedulerServiceException e) {
            // A failure is only logged; the check then does not run until it is scheduled again.
            logger.error("Scheduling SyncStatus check job failed!", e);
        }
    }


    /**
     * On shutdown, unschedule the job and unregister its runner.
     */
    @Override
    public void destroy() {
        logger.debug("Unscheduling job {}", jobId);
        // Unschedule first, so that no run starts after its runner is unregistered.
        schedulerService.unscheduleJob(jobId);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }


    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull final JobRunnerRequest jobRunnerRequest) {
        checkForRunningSyncs();
        // Always reports success; problems with a single sync are handled inside the check.
        return JobRunnerResponse.success();
    }

    /**
     * Checks the running or new syncs and whether they are still sending heartbeats.
     */
    public void checkForRunningSyncs() {
        logger.debug("Checking SyncStatus...");

        List<SyncStatus> runningSyncs = syncStatusRepository.getRunningOrNew();

        if (runningSyncs.isEmpty()) {
            logger.debug("No running syncs, done here.");
            return;
        }

        final long now = System.currentTimeMillis();
        for (SyncStatus runningSync : runningSyncs) {
            long last = heartbeatReceiver.getLastHeartbeat(runningSync.getId());
            // -1 means no heartbeat is stored: none was sent yet, or cleanup removed it.
            if (last < 0) {
                // If we never received a heartbeat, use the sync creation time
                last = runningSync.getCreatedTime();
            }
            final long age = now - last;
            // A sync created 150000 ms ago with no heartbeat has age 150000, which exceeds 100000,
            // so it becomes DEAD.
            if (age > MAX_HEARTBEAT_AGE) {
                logger.warn("Sync {} has not sent a heartbeat for {} ms, setting it to DEAD", runningSync.getId(), age);
                // Cancelling first stops a sync that still polls isCancelled; only RUNNING moves
                // to CANCELLING, and DEAD then replaces it.
                runningSync.cancel();
                runningSync.setStatus(Task.Status.DEAD);
                runningSync.addMessage("Sync has not sent a heartbeat for " + age + " ms, setting it to DEAD");
            } else {
                logger.debug("Sync {} is still alive, last heartbeat was {} ms ago", runningSync.getId(), age);
            }
        }

        // Cleanup runs only when some sync is running or new; otherwise old entries stay until a
        // later check.
        heartbeatReceiver.cleanup();

        logger.debug("SyncStatus check done.");
    }

}
