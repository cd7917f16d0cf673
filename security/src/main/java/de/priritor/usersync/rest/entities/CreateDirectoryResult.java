/*
 * Carries a directory id together with the directory selection returned alongside it, both fixed
 * at construction and exposed unchanged.
 */
package de.priritor.usersync.rest.entities;

import javax.annotation.Nonnull;

public class CreateDirectoryResult {

    private final long directoryId;
    @Nonnull
    private final DirectorySelection directorySelection;

    public CreateDirectoryResult(final long directoryId, @Nonnull final DirectorySelection directorySelection) {
        this.directoryId = directoryId;
        this.directorySelection = directorySelection;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Nonnull
    public DirectorySelection getDirectorySelection() {
        return directorySelection;
    }
}
