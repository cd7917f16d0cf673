// Stand-in for the host's atlassian-scheduler API: what a job run is handed (nothing the app reads).
package com.atlassian.scheduler;

public final class JobRunnerRequest {
}
