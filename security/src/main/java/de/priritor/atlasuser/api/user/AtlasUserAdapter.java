/*
 * Contract for user operations in a directory: create, read, update, delete and createOrUpdate,
 * plus building an attribute index, applying a function to every user, searching, writing Crowd
 * attributes, and querying application access and licence counts. Each operation has one abstract
 * full form taking a timestamp, an optional AttributeIndex, optional attributes to copy and a
 * simulate flag. For create, update and createOrUpdate, that full form returns an
 * AtlasUserResultBuilder, and the shorter default overloads fill in the missing arguments and call
 * build() on it. Implementers supply only the abstract forms, and every default overload ends in
 * one of them.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AtlasUserAdapter {

  /**
   * Every createOrUpdate overload passes this value unchanged to createOrUpdateAndReturnBuilder.
   * None of them picks a default, so the caller always chooses one.
   */
  enum CopyBehaviour {
    NONE,
    COPY,
    MOVE
  }

  // CREATE

  AtlasUserResultBuilder createAndReturnBuilder(
      @Nonnull AtlasUser userToCreate,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate);

  @Nonnull
  default AtlasUserResult create(
      @Nonnull AtlasUser userToCreate,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The result is the builder's build(), and every other create overload ends here.
    return createAndReturnBuilder(userToCreate, timestampValue, attributeIndex, attributesToCopy, simulate).build();
  }

  @Nonnull
  default AtlasUserResult create(
      @Nonnull AtlasUser userToCreate,
      long timestampValue,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // Same as the full form, but with no AttributeIndex.
    return create(userToCreate, timestampValue, null, attributesToCopy, simulate);
  }

  @Nonnull
  default AtlasUserResult create(
      @Nonnull AtlasUser userToCreate,
      long timestampValue,
      boolean simulate) {
    // No index and no attributes to copy.
    return create(userToCreate, timestampValue, null, null, simulate);
  }

  @Nonnull
  default AtlasUserResult create(@Nonnull AtlasUser userToCreate, long timestampValue) {
    // This calls the (user, timestamp, simulate) overload with false, which calls the full form
    // with a null index and null attributes. So create(u, 1000L) becomes createAndReturnBuilder(u,
    // 1000L, null, null, false).build().
    return create(userToCreate, timestampValue, false);
  }

  @Nonnull
  default AtlasUserResult create(
      @Nonnull AtlasUser userToCreate,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The timestamp is System.currentTimeMillis() taken at the moment of the call.
    return create(userToCreate, System.currentTimeMillis(), null, attributesToCopy, simulate);
  }

  @Nonnull
  default AtlasUserResult create(
      @Nonnull AtlasUser userToCreate,
      @Nullable Collection<String> attributesToCopy) {
    // The false literal selects the (user, attributes, simulate) overload above, so the timestamp
    // is the current time.
    return create(userToCreate, attributesToCopy, false);
  }

  @Nonnull
  default AtlasUserResult create(@Nonnull AtlasUser userToCreate) {
    // All defaults at once: current time, no index, no attributes to copy, not simulated.
    return create(userToCreate, System.currentTimeMillis(), null, null, false);
  }

  @Nonnull
  default AtlasUserResult create(@Nonnull AtlasUser userToCreate, boolean simulate) {
    // Same defaults as the overload above, except that the caller decides whether to simulate.
    return create(userToCreate, System.currentTimeMillis(), null, null, simulate);
  }

  // READ

  @Nonnull
  default AtlasUserResult readFirstUniqueUser(
      @Nonnull AtlasUserReference userToFind, @Nullable Collection<String> extraAttributesToFetch) {
    // Passes no AttributeIndex alongside the requested extra attributes.
    return readFirstUniqueUser(userToFind, null, extraAttributesToFetch);
  }

  @Nonnull
  default AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind) {
    // Reads with neither an index nor extra attributes.
    return readFirstUniqueUser(userToFind, null, null);
  }

  /**
   * Read a user by its reference.
   *
   * @param userToFind A reference to the user
   * @param indexForExtraAttributesToFetch An optional index (for faster lookup) of all the requested
   *     attributes
   * @param extraAttributesToFetch An optional list of additional attributes to fetch
   * @return the result of the lookup
   */
  @Nonnull
  AtlasUserResult readFirstUniqueUser(
      @Nonnull AtlasUserReference userToFind,
      @Nullable AttributeIndex indexForExtraAttributesToFetch,
      @Nullable Collection<String> extraAttributesToFetch);

  // UPDATE

  @Nonnull
  default AtlasUserResult update(
      @Nonnull AtlasUser userToUpdate,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The result is updateAndReturnBuilder's build(), and every other update overload ends here.
    return updateAndReturnBuilder(userToUpdate, timestampValue, attributeIndex, attributesToCopy, simulate).build();
  }

  @Nonnull
  AtlasUserResultBuilder updateAndReturnBuilder(
      @Nonnull AtlasUser userToUpdate,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate);

  @Nonnull
  default AtlasUserResult update(
      @Nonnull AtlasUser userToUpdate,
      long timestampValue,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // No AttributeIndex.
    return update(userToUpdate, timestampValue, null, attributesToCopy, simulate);
  }
  @Nonnull
  default AtlasUserResult update(
      @Nonnull AtlasUser userToUpdate,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The timestamp is the current time, and there is no index.
    return update(userToUpdate, System.currentTimeMillis(), null, attributesToCopy, simulate);
  }

  @Nonnull
  default AtlasUserResult update(
      @Nonnull AtlasUser userToUpdate,
      @Nullable Collection<String> attributesToCopy) {
    // Not simulated; reaches the full form through the overload above.
    return update(userToUpdate, attributesToCopy, false);
  }

  @Nonnull
  default AtlasUserResult update(@Nonnull AtlasUser userToUpdate, boolean simulate) {
    // Current time, no index and no attributes to copy.
    return update(userToUpdate, System.currentTimeMillis(), null, null, simulate);
  }

  @Nonnull
  default AtlasUserResult update(@Nonnull AtlasUser userToUpdate) {
    // update(u) goes to update(u, false) and then to the full form as update(u, now, null, null,
    // false).
    return update(userToUpdate, false);
  }

  // DELETE

  /**
   * Delete a user within a directory.
   *
   * @param userToDelete The unique directoryId + username combination that must be deleted
   * @param indexForExtraAttributes An optional index (for faster lookup) of all the requested
   *     attributes
   * @param extraAttributesToFetch An optional list of additional attributes to fetch
   * @param simulate if set to true, no changes will be committed
   * @return the result of the deletion
   */
  @Nonnull
  AtlasUserResult delete(
      @Nonnull AtlasUserReference userToDelete,
      @Nullable AttributeIndex indexForExtraAttributes,
      @Nullable Collection<String> extraAttributesToFetch,
      boolean simulate);

  @Nonnull
  default AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete, boolean simulate) {
    // No index and no extra attributes.
    return delete(userToDelete, null, null, simulate);
  }

  @Nonnull
  default AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete) {
    // Not simulated.
    return delete(userToDelete, false);
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The result is createOrUpdateAndReturnBuilder's build(). Overloads that take an attributes
    // collection reach this method, while the two that take an index but no collection call the
    // builder variant directly.
    return createOrUpdateAndReturnBuilder(
        userToCreateOrUpdate, copyBehaviour, timestampValue, attributeIndex, attributesToCopy, simulate)
        .build();
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      boolean simulate) {
    // Passes null attributes to copy straight to the builder variant, which gives the same call as
    // going through the full form with null.
    return createOrUpdateAndReturnBuilder(userToCreateOrUpdate, copyBehaviour, timestampValue, attributeIndex, null, simulate)
        .build();
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex) {
    // Null attributes to copy, and simulate is false.
    return createOrUpdateAndReturnBuilder(
        userToCreateOrUpdate, copyBehaviour, timestampValue, attributeIndex, null, false)
        .build();
  }

  @Nonnull
  AtlasUserResultBuilder createOrUpdateAndReturnBuilder(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      long timestampValue,
      @Nullable AttributeIndex attributeIndex,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate);

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      long timestampValue,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The null fills the AttributeIndex slot. With six arguments, only the full form matches,
    // because this five-argument overload already uses that position for the attributes.
    return createOrUpdate(
        userToCreateOrUpdate, copyBehaviour, timestampValue, null, attributesToCopy,  simulate);
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate) {
    // The timestamp is the current time, and the index is null.
    return createOrUpdate(
        userToCreateOrUpdate, copyBehaviour, System.currentTimeMillis(), null, attributesToCopy, simulate);
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour,
      @Nullable Collection<String> attributesToCopy) {
    // Delegates to the overload above with simulate set to false.
    return createOrUpdate(
        userToCreateOrUpdate, copyBehaviour, attributesToCopy, false);
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour) {
    // The false literal selects the (user, copyBehaviour, boolean simulate) overload below, not
    // the one taking attributes. createOrUpdate(u, cb) therefore ends as
    // createOrUpdateAndReturnBuilder(u, cb, now, null, null, false).build().
    return createOrUpdate(
        userToCreateOrUpdate, copyBehaviour, false);
  }

  @Nonnull
  default AtlasUserResult createOrUpdate(
      @Nonnull AtlasUser userToCreateOrUpdate,
      CopyBehaviour copyBehaviour, boolean simulate) {
    // Current time, no index and no attributes to copy.
    return createOrUpdate(
        userToCreateOrUpdate, copyBehaviour, System.currentTimeMillis(), null, null, simulate);
  }

  /**
   * Builds an index over all users of a directory for fast lookups of a specific attribute.
   *
   * @param directoryId The directory whose users are indexed
   * @param attributeToBeIndexedName The name of the attribute
   * @param statusObject Status that can be updated for external components to monitor the progress
   * @return null or an @AttributeIndex instance
   * @throws AtlasUserOperationFailedException On failure
   */
  @Nullable
  AttributeIndex buildIndex(
      long directoryId,
      @Nonnull String attributeToBeIndexedName,
      @Nonnull AtlasUserStatusObject statusObject)
      throws AttributeNotSearchableException, AttributeNotUniqueException,
          AtlasUserOperationFailedException;

  /**
   * Applies the given function to all users of a directory, reading them in batches of the given
   * size.
   */
  void applyToAll(
      long directoryId,
      @Nonnull AtlasUserFunction functionToApply,
      @Nonnull AtlasUserStatusObject statusObject,
      int readBatchSize,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate)
      throws AtlasUserOperationFailedException, DirectoryNotFoundException;

  default void applyToAll(
      long directoryId,
      @Nonnull AtlasUserFunction functionToApply,
      @Nonnull AtlasUserStatusObject statusObject,
      int readBatchSize,
      @Nullable Collection<String> attributesToCopy)
      throws AtlasUserOperationFailedException, DirectoryNotFoundException {
    // Batched form that always runs with simulate set to false.
    applyToAll(directoryId, functionToApply, statusObject, readBatchSize, attributesToCopy, false);
  }

  /**
   * Unbatched abstract form. Every overload below without a batch size ends here, never in the
   * batched method, so how users are read for them is left to the implementation.
   */
  void applyToAll(
      long directoryId,
      @Nonnull AtlasUserFunction functionToApply,
      @Nonnull AtlasUserStatusObject statusObject,
      @Nullable Collection<String> attributesToCopy,
      boolean simulate)
      throws AtlasUserOperationFailedException, DirectoryNotFoundException;

  default void applyToAll(
      long directoryId,
      @Nonnull AtlasUserFunction functionToApply,
      @Nonnull AtlasUserStatusObject statusObject,
      @Nullable Collection<String> attributesToCopy
      )
      throws AtlasUserOperationFailedException, DirectoryNotFoundException {
    // Not simulated.
    applyToAll(directoryId, functionToApply, statusObject, attributesToCopy, false);
  }

  default void applyToAll(
      long directoryId,
      @Nonnull AtlasUserFunction functionToApply,
      @Nonnull AtlasUserStatusObject statusObject,
      boolean simulate)
      throws AtlasUserOperationFailedException, DirectoryNotFoundException {
    // No attributes to copy.
    applyToAll(directoryId, functionToApply, statusObject, null, simulate);
  }

  default void applyToAll(
      long directoryId,
      @Nonnull AtlasUserFunction functionToApply,
      @Nonnull AtlasUserStatusObject statusObject)
      throws AtlasUserOperationFailedException, DirectoryNotFoundException {
    // The shortest form ends as applyToAll(directoryId, fn, status, null, false) on the unbatched
    // abstract method.
    applyToAll(directoryId, functionToApply, statusObject, false);
  }

  /**
   * Separate checked exceptions distinguish an invalid filter, a failed operation and an unknown
   * directory.
   */
  @Nonnull
  UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle)
      throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException;

  /**
   * Users are addressed either by directory id plus username or by a user key alone. Each
   * addressing form has three shapes: a map of multi-valued attributes, two single-valued
   * attributes, or one single-valued attribute.
   */
  void updateCrowdAttributes(long directoryId, @Nonnull String username, @Nonnull Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException;

  void updateCrowdAttributes(@Nonnull String userKey, @Nonnull Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException;

  /**
   * In the single-value forms, each value may be null, as annotated, while the attribute names may
   * not.
   */
  void updateCrowdAttributes(long directoryId, @Nonnull String username, @Nonnull String attributeName, @Nullable String value, @Nonnull String attributeName2, @Nullable String value2) throws AtlasUserOperationFailedException;

  void updateCrowdAttributes(@Nonnull String userKey, @Nonnull String attributeName, @Nullable String value, @Nonnull String attributeName2, @Nullable String value2) throws AtlasUserOperationFailedException;

  void updateCrowdAttribute(long directoryId, @Nonnull String username, @Nonnull String attributeName, @Nullable String value) throws AtlasUserOperationFailedException;

  void updateCrowdAttribute(@Nonnull String userKey, @Nonnull String attributeName, @Nullable String value) throws AtlasUserOperationFailedException;

  Collection<String> getKeys();

  Set<String> getAvailableApplicationKeys();
  Set<String> getGroupsForApplicationAccess(String applicationKey);

  int getAvailableConfluenceUserLicenses();

  int getAvailableBitbucketUserLicenses();

  int getAvailableJiraCoreUserLicenses();
  int getAvailableJiraSoftwareUserLicenses();
  int getAvailableJSMUserLicenses();
}
