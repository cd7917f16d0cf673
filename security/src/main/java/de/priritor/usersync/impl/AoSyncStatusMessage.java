/*
 * Active Objects entity for one message of a sync status: its text in a CLOB and a link to its
 * owning AoSyncStatus.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.SQLType;

import java.sql.Types;

public interface AoSyncStatusMessage extends Entity {

    @SQLType(Types.CLOB)
    String getMessage();

    void setMessage(String message);

    AoSyncStatus getAoSyncStatus();

    void setAoSyncStatus(AoSyncStatus aoSyncStatus);
}
