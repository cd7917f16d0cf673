/*
 * Active Objects entity holding one sync status: the connector by uid and by id, created and
 * modified times, the cluster node, outcome counters that default to 0, a long status message and
 * a result file path, and its status messages through a one-to-many relation.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.SQLType;

import java.sql.Types;

public interface AoSyncStatus extends Entity {

    String getStatus();

    void setStatus(String status);

    String getResult();

    void setResult(String result);

    /**
     * Stored as CLOB, so the message is not limited to a short string column.
     */
    @SQLType(Types.CLOB)
    String getStatusMsg();

    void setStatusMsg(String statusMsg);

    /**
     * Indexed column, so lookups by connector uid can use the index.
     */
    @Indexed
    String getConnUID();

    void setConnUID(String connUID);

    int getConnectorId();

    void setConnectorId(int connectorId);

    long getCreatedTime();

    void setCreatedTime(long createdTime);

    long getLastModifiedTime();

    void setLastModifiedTime(long lastModifiedTime);

    String getClusterNode();

    void setClusterNode(String clusterNode);

    @Default("0")
    int getAdded();

    void setAdded(int added);

    @Default("0")
    int getUpdated();

    void setUpdated(int updated);

    @Default("0")
    int getDeleted();

    void setDeleted(int deleted);

    @Default("0")
    int getNotModified();

    void setNotModified(int notModified);

    @Default("0")
    int getFailed();

    void setFailed(int failed);

    @Default("0")
    int getFiltered();

    void setFiltered(int filtered);

    @SQLType(Types.CLOB)
    String getResultFilePath();

    void setResultFilePath(String resultFilePath);

    /**
     * Active Objects fills this array from the message entities that refer to this status.
     */
    @OneToMany
    AoSyncStatusMessage[] getAoSyncStatusMessages();
}
