package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * Sync status of older versions, only read to be cleaned up.
 */
public interface LegacyAoSyncStatus extends Entity {

    String getStatus();

    void setStatus(String status);

    long getLastModifiedTime();

    void setLastModifiedTime(long lastModifiedTime);

    /**
     * The messages whose getAoSyncStatus points back to this status.
     */
    @OneToMany
    LegacyAoSyncStatusMessage[] getAoSyncStatusMessages();
}
