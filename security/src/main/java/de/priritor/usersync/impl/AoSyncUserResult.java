/*
 * Active Objects row for one user's sync outcome: the operation name, the result as JSON in a
 * CLOB, a success flag and the indexed id of its sync status.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.SQLType;

import java.sql.Types;

public interface AoSyncUserResult extends Entity {

    String getOperation();

    void setOperation(String operation);

    @SQLType(Types.CLOB)
    String getResultJson();

    void setResultJson(String resultJson);

    boolean isSuccess();

    void setSuccess(boolean success);

    @Indexed
    int getSyncStatusId();

    void setSyncStatusId(int syncStatusId);
}
