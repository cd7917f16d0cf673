/*
 * Contract for storing and querying user directories. Create, update and delete declare checked
 * exceptions for name clashes, missing directories and disallowed operations. Further methods list
 * all, writable or Atlas-user directories and check existence, flags and position per id.
 */
package de.priritor.atlasuser.api.directory;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.List;

import javax.annotation.Nonnull;

public interface DirectoryAdapter {

  @Nonnull
  Long getFirstWritableDirectoryId();

  @Nonnull
  AtlasUserDirectory create(AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException;

  @Nonnull
  AtlasUserDirectory update(AtlasUserDirectory directory)
      throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException;

  void delete(long directoryId)
      throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException;

  @Nonnull
  List<AtlasUserDirectory> getDirectories();

  AtlasUserDirectory get(long directoryId);

  /**
   * A name lookup returns a list, so callers must handle both no match and several matches.
   */
  List<AtlasUserDirectory> get(String name);

  boolean exists(@Nonnull String name);

  @Nonnull
  List<AtlasUserDirectory> getAtlasUserDirectories();

  @Nonnull
  List<AtlasUserDirectory> getWritableDirectories();

  boolean exists(long directoryId);

  boolean isApplicable(long directoryId);

  boolean isWritable(long directoryId);

  boolean isActive(long directoryId);

  void setPosition(long directoryId, int position);

  int getPosition(long directoryId);

  long getLowestDirectoryId();

  boolean isAtlasUser(long directoryId);

  boolean isUseNestedGroups(long directoryId);
}
