package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;

import javax.annotation.Nonnull;

/**
 * A directory as the admin UI shows it: its properties without the directory's stored attributes.
 */
public class ExtendedDirectoryEntity {

    /**
     * The directory's properties appear at the top level of this object's JSON rather than nested,
     * with "attributes" omitted.
     */
    @JsonUnwrapped
    @JsonIgnoreProperties("attributes")
    @Nonnull
    private final AtlasUserDirectory directory;

    public ExtendedDirectoryEntity(@Nonnull final AtlasUserDirectory directory) {
        this.directory = directory;
    }
}
