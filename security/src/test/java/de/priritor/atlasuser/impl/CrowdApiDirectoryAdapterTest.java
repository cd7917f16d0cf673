/*
 * Checks CrowdApiDirectoryAdapter on an AtlasUserTestHost whose Crowd stub starts with one
 * internal directory named "Internal". Each test builds a fresh host through its field
 * initialisers, so directories never carry over between tests. The tests cover creating and
 * listing, updates limited to AtlasUser directories, moving by position, and deleting.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.impl.user.AtlasUserTestHost;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CrowdApiDirectoryAdapterTest {

    private final AtlasUserTestHost host = new AtlasUserTestHost();
    private final CrowdApiDirectoryAdapter directories = host.directoryAdapter;
    private final long internal = host.internalDirectoryId;

    private static List<String> names(List<AtlasUserDirectory> directories) {
        return directories.stream().map(AtlasUserDirectory::getName).collect(Collectors.toList());
    }

    @Test
    void createsAtlasUserDirectoriesAndListsThem() throws Exception {
        // A directory created through the adapter is marked AtlasUser and writable, and keeps the
        // attributes given to the builder.
        final AtlasUserDirectory created = directories.create(AtlasUserDirectory.builder().name("Synced").with("connector", "entra").build());

        assertTrue(created.isAtlasUser());
        assertTrue(created.isWritable());
        assertEquals("entra", created.getAttribute("connector"));
        // Lists follow position order, with the new directory after Internal; only the new one
        // counts as AtlasUser, but both are writable, so Internal is the first writable one.
        assertEquals(List.of("Internal", "Synced"), names(directories.getDirectories()));
        assertEquals(List.of("Synced"), names(directories.getAtlasUserDirectories()));
        assertEquals(List.of("Internal", "Synced"), names(directories.getWritableDirectories()));
        assertEquals(internal, directories.getFirstWritableDirectoryId());
        // Name uniqueness also covers directories the adapter did not create.
        assertThrows(DirectoryNameExistsAlreadyException.class, () -> directories.create(AtlasUserDirectory.builder().name("Internal").build()));
    }

    @Test
    void updatesOnlyAtlasUserDirectories() throws Exception {
        final AtlasUserDirectory created = directories.create(AtlasUserDirectory.builder().name("Synced").with("connector", "entra").build());

        // builder(created) starts from the stored directory, so only the fields set here change.
        final AtlasUserDirectory updated = directories.update(AtlasUserDirectory.builder(created)
                .name("Renamed").description("from Entra ID").active(false).with("tenant", "t1").build());

        assertEquals("Renamed", directories.get(created.getId()).getName());
        assertEquals("from Entra ID", updated.getDescription());
        assertFalse(directories.isActive(created.getId()));
        // Attributes merge: connector stays and tenant is added.
        assertEquals(Map.of("connector", "entra", "tenant", "t1"), directories.get(created.getId()).getAttributes());
        assertThrows(DirectoryNameExistsAlreadyException.class,
                () -> directories.update(AtlasUserDirectory.builder(updated).name("Internal").build()));
        // The internal directory is not an AtlasUser directory, so updating it is refused; an
        // unknown id such as 99 is reported as not found.
        assertThrows(InvalidOperationException.class,
                () -> directories.update(AtlasUserDirectory.builder(directories.get(internal)).name("Other").build()));
        assertThrows(DirectoryNotFoundException.class, () -> directories.update(AtlasUserDirectory.builder(updated).id(99).build()));
    }

    @Test
    void movesAndDeletesDirectories() throws Exception {
        final long synced = directories.create(AtlasUserDirectory.builder().name("Synced").build()).getId();

        // Position 0 moves Synced ahead of Internal in every list.
        directories.setPosition(synced, 0);

        assertEquals(0, directories.getPosition(synced));
        assertEquals(List.of("Synced", "Internal"), names(directories.getDirectories()));
        directories.delete(synced);
        assertFalse(directories.exists(synced));
        // Deleting the internal directory is refused, and deleting an already deleted id is
        // reported as not found.
        assertThrows(InvalidOperationException.class, () -> directories.delete(internal));
        assertThrows(DirectoryNotFoundException.class, () -> directories.delete(synced));
    }
}
