/*
 * Stores per-user sync results under the id of their sync status and counts them for each status.
 */
package de.priritor.usersync.api;

import javax.annotation.Nonnull;

public interface SyncUserResultRepository {

    void storeSyncUserResult(@Nonnull SyncUserResult result, int syncStatusId);

    int countUserSyncResults(int syncStatusId);
}
