/*
 * Stores and counts per-user sync results through Active Objects. Each stored result becomes one
 * AoSyncUserResult row that holds its JSON form and the id of its sync status. Counting filters
 * rows on that same column. The column name comes from SyncStatusRepositoryImpl, so writing and
 * querying use one name.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.SyncUserResultRepository;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named("syncUserResultRepository")
public class SyncUserResultRepositoryImpl implements SyncUserResultRepository {

    private final ActiveObjects ao;

    @Inject
    public SyncUserResultRepositoryImpl(@ComponentImport final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void storeSyncUserResult(@Nonnull final SyncUserResult result, final int syncStatusId) {
        // The DBParam names must match the columns that Active Objects derives from
        // AoSyncUserResult's getters. The operation is stored by enum name, so a null operation
        // throws before any row is written.
        ao.executeInTransaction(() -> ao.create(AoSyncUserResult.class,
                new DBParam("OPERATION", result.getOperation().name()),
                new DBParam("RESULT_JSON", JSONUtil.asJson(result)),
                new DBParam("SUCCESS", result.isSuccess()),
                new DBParam(SyncStatusRepositoryImpl.SYNC_STATUS_ID, syncStatusId)));
    }

    @Override
    public int countUserSyncResults(final int syncStatusId) {
        // Counts only the rows of one sync status, e.g. 3 stored results for id 7 and 5 for id 8
        // give 3 for syncStatusId 7.
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class,
                Query.select().where(SyncStatusRepositoryImpl.SYNC_STATUS_ID + " = ?", syncStatusId)));
    }
}
