/*
 * Saves configurations as new Active Objects rows and reads back the newest one. storeConfig adds
 * a row inside a transaction and never updates or deletes one. retrieveLastConfig and
 * retrieveLastUsername each go through retrieveLast, so each call runs its own query. Two calls in
 * a row can see different rows if a save happens between them.
 */
package de.priritor.albauth.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

/**
 * Every saved configuration is kept; the last one saved is the one in force.
 */
@Component
public class AoConfigurationActiveObjectsProxy {

    private final ActiveObjects ao;

    @Inject
    public AoConfigurationActiveObjectsProxy(@ComponentImport final ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The timestamp is stored as given; choosing the newest row uses the ID, not this value.
     */
    public void storeConfig(@Nonnull final String username, final long timestamp, final int version, @Nonnull final String configJson) {
        ao.executeInTransaction(() -> {
            final AoAlbAuthConfiguration entry = ao.create(AoAlbAuthConfiguration.class);
            entry.setSavedBy(username);
            entry.setSavedAt(timestamp);
            entry.setConfigVersion(version);
            entry.setConfigJson(configJson);
            entry.save();
            return null;
        });
    }

    @Nullable
    public String retrieveLastConfig() {
        final AoAlbAuthConfiguration last = retrieveLast();
        // Null when no configuration has been saved yet.
        return last == null ? null : last.getConfigJson();
    }

    /**
     * @return who saved the last configuration
     */
    @Nullable
    public String retrieveLastUsername() {
        final AoAlbAuthConfiguration last = retrieveLast();
        return last == null ? null : last.getSavedBy();
    }

    @Nullable
    private AoAlbAuthConfiguration retrieveLast() {
        return ao.executeInTransaction(() -> {
            // The newest row is the one with the highest ID, not the latest savedAt, and limit(1)
            // reads only that row. On an empty table find returns an empty array, which becomes
            // null.
            final AoAlbAuthConfiguration[] found = ao.find(AoAlbAuthConfiguration.class, Query.select().order("ID DESC").limit(1));
            return found.length == 0 ? null : found[0];
        });
    }
}
