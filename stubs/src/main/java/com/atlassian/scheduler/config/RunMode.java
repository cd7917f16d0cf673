// Stand-in for the host's atlassian-scheduler API: where a job runs (one node here, so every mode runs locally).
package com.atlassian.scheduler.config;

public enum RunMode {
    /**
     * The real enum also has RUN_LOCALLY.
     */
    RUN_ONCE_PER_CLUSTER
}
