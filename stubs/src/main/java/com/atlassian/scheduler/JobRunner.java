// Stand-in for the host's atlassian-scheduler API: the job that a JobRunnerKey runs.
package com.atlassian.scheduler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface JobRunner {

    @Nullable
    JobRunnerResponse runJob(@Nonnull JobRunnerRequest request);
}
