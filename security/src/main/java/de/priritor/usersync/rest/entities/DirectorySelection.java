package de.priritor.usersync.rest.entities;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The directories to choose from in the admin UI, e.g. after one was created or renamed.
 */
public class DirectorySelection {

    @Nonnull
    private final List<ExtendedDirectoryEntity> directories;
    private final boolean disabled;

    /**
     * Every directory is wrapped at construction, so attributes stay out of the JSON. Later
     * changes to the passed list do not show here.
     */
    public DirectorySelection(@Nonnull final List<AtlasUserDirectory> directories, final boolean disabled) {
        this.directories = directories.stream().map(ExtendedDirectoryEntity::new).collect(Collectors.toList());
        this.disabled = disabled;
    }

    @Nonnull
    public List<ExtendedDirectoryEntity> getDirectories() {
        return directories;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
