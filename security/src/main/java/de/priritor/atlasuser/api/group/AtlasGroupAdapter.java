/*
 * Contract for group operations. Reading, creating, updating and deleting groups, and adding or
 * removing user and nested-group memberships, return an AtlasGroupResult and declare no checked
 * exceptions. Paged search, direct-member listing, sub-group listing and existence checks declare
 * AtlasUserOperationFailedException, and direct-member listing also declares directory and filter
 * errors.
 */
package de.priritor.atlasuser.api.group;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.UserSearchResult;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AtlasGroupAdapter {

  @Nonnull
  AtlasGroupResult read(@Nonnull AtlasGroupReference groupReference);

  @Nonnull
  AtlasGroupResult create(@Nonnull AtlasGroup group);

  @Nonnull
  AtlasGroupResult update(@Nonnull AtlasGroup group);

  @Nonnull
  AtlasGroupResult createOrUpdate(@Nonnull AtlasGroup group);

  @Nonnull
  AtlasGroupResult delete(@Nonnull AtlasGroupReference groupToDelete);

  /**
   * Paged search within one directory: startIndex and maxResults select the window. The
   * SearchRestriction and both attribute-name sets may be null.
   */
  @Nonnull
  GroupSearchResult search(
      int startIndex,
      int maxResults,
      long directoryId,
      @Nullable SearchRestriction searchRestriction,
      @Nullable Set<String> requiredAttributes,
      @Nullable Set<String> mustNotContainAttributes)
      throws AtlasUserOperationFailedException;

  /**
   * Returns the members as a UserSearchResult, since the direct members listed are users, not
   * groups.
   */
  @Nonnull
  UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference atlasGroupReference)
      throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException;

  boolean isUserInGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

  @Nonnull
  AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

  @Nonnull
  AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

  /**
   * Both nesting methods take the child group first and the parent group second.
   */
  @Nonnull
  AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference childGroup, @Nonnull AtlasGroupReference parentGroup);

  @Nonnull
  AtlasGroupResult removeGroupFromGroup(
      @Nonnull AtlasGroupReference childGroup, @Nonnull AtlasGroupReference parentGroup);

  @Nonnull
  GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference groupToSearch) throws AtlasUserOperationFailedException;

  boolean groupExists(AtlasGroupReference groupReference) throws AtlasUserOperationFailedException;
}
