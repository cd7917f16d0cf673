/*
 * Active Objects entity for one message of a legacy sync status: its CLOB text and a link back to
 * its LegacyAoSyncStatus.
 */
package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;
import net.java.ao.schema.SQLType;

import java.sql.Types;

public interface LegacyAoSyncStatusMessage extends Entity {

    @SQLType(Types.CLOB)
    String getMessage();

    void setMessage(String message);

    LegacyAoSyncStatus getAoSyncStatus();

    void setAoSyncStatus(LegacyAoSyncStatus aoSyncStatus);
}
