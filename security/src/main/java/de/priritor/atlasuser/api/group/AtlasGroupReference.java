/*
 * Identifies a group by name within a directory id; create returns an
 * ImmutableAtlasGroupReference, whose equality compares both parts.
 */
package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.impl.group.ImmutableAtlasGroupReference;

import javax.annotation.Nonnull;

public interface AtlasGroupReference {

  static AtlasGroupReference create(@Nonnull String groupName, long directoryId) {
    return new ImmutableAtlasGroupReference(groupName, directoryId);
  }

  @Nonnull
  String getGroupName();

  long getDirectoryId();
}
