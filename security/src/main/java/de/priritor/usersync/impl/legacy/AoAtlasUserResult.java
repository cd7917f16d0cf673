package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;
import net.java.ao.schema.SQLType;

import java.sql.Types;

/**
 * User result of the legacy sync status, only read to be cleaned up.
 */
public interface AoAtlasUserResult extends Entity {

    /**
     * Stored as a CLOB, so the result JSON is not held to the size of a plain string column.
     */
    @SQLType(Types.CLOB)
    String getResultJson();

    void setResultJson(String resultJson);

    int getSyncStatusId();

    void setSyncStatusId(int syncStatusId);
}
