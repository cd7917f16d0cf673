/*
 * Active Objects entity for one saved configuration row, holding who saved it, the save time, the
 * config format version and the JSON.
 */
package de.priritor.albauth.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.SQLType;

import java.sql.Types;

/**
 * One saved configuration: who saved it when, in which version.
 */
public interface AoAlbAuthConfiguration extends Entity {

    String getSavedBy();

    void setSavedBy(String savedBy);

    long getSavedAt();

    void setSavedAt(long savedAt);

    int getConfigVersion();

    void setConfigVersion(int configVersion);

    /**
     * Stored as a CLOB so a large configuration JSON fits in the column.
     */
    @SQLType(Types.CLOB)
    String getConfigJson();

    void setConfigJson(String configJson);
}
