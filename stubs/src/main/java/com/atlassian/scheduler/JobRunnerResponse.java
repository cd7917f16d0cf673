// Stand-in for the host's atlassian-scheduler API: the outcome of a job run.
package com.atlassian.scheduler;

import javax.annotation.Nonnull;

public final class JobRunnerResponse {

    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    private JobRunnerResponse() {
    }

    /**
     * Only success exists here; the real class also reports failed and aborted runs.
     */
    @Nonnull
    public static JobRunnerResponse success() {
        return SUCCESS;
    }
}
