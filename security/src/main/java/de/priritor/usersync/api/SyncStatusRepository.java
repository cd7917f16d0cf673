package de.priritor.usersync.api;

import de.priritor.usersync.impl.AoSyncStatus;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Absence is signalled in two ways: get returns an empty Optional, while getLast returns null.
 */
public interface SyncStatusRepository {

    /**
     * Sets the running or new syncs of this node and of nodes that are gone to DEAD.
     */
    void markSyncsAsDeadIfNeeded();

    /**
     * This overload takes no node id. The other one names the node explicitly.
     */
    @Nonnull
    SyncStatus create(@Nonnull String connectorUID, boolean simulate, boolean scheduled);

    @Nonnull
    SyncStatus create(@Nonnull String connectorUID, boolean simulate, boolean scheduled, @Nonnull String nodeId);

    @Nonnull
    Optional<? extends SyncStatus> get(int id);

    @Nullable
    SyncStatus getLast(@Nonnull String connectorUID);

    @Nonnull
    List<? extends SyncStatus> getAll();

    /**
     * @param count the maximum number of entries, all if negative
     * @return the sync status of the connector, newest first
     */
    @Nonnull
    List<? extends SyncStatus> getAllForConnector(String connectorUID, int offset, int count);

    int countForConnector(@Nonnull String connectorUID);

    @Nonnull
    List<SyncStatus> getRunningOrNew();

    boolean isRunning(@Nonnull String connectorUID);

    boolean delete(int id);

    /**
     * This creates entries rather than reading them. It returns an int.
     */
    int generateDummyEntriesForStatusRepoAndOtherTables(@Nonnull String connectorUID, int amountOfEntries);

    /**
     * The age is given in seconds, just as in cleanupLegacy.
     */
    int cleanup(long olderThanInSeconds);

    int cleanupForDeletedConnectors();

    /**
     * Returns the AoSyncStatus type itself, not the SyncStatus interface.
     */
    @Nonnull
    List<AoSyncStatus> getSyncStatusOfDeletedConnectors();

    /**
     * Keeps the given number of results for the connector.
     */
    int cleanup(@Nonnull String connectorUID, int resultsToKeep);

    int cleanupLegacy(long olderThanInSeconds);

    int countSyncUserResults();

    int countLegacySyncStatus();
}
