package de.priritor.usersync.impl;

import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;

/**
 * Attributes of a sync status that do not change after its creation, keyed by the id of the sync status.
 */
public interface AoSyncStatusAttributes extends RawEntity<Integer> {

    /**
     * Shares its key with AoSyncStatus. A missing row reads as neither simulated nor scheduled.
     */
    @PrimaryKey("SYNC_STATUS_ID")
    int getSyncStatusId();

    boolean isSimulate();

    void setSimulate(boolean simulate);

    boolean isScheduled();

    void setScheduled(boolean scheduled);
}
