/*
 * Progress record of a cancellable user run. It counts added, updated, deleted, unchanged, failed
 * and filtered users, collects per-user results and carries a status message.
 */
package de.priritor.atlasuser.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nullable;

public interface AtlasUserStatusObject {

  void cancel();

  boolean isCancelled();

  @Nullable
  String getStatusMessage();

  void setStatusMessage(@Nullable String statusMessage);

  int getAddedCount();

  int getUpdatedCount();

  int getDeletedCount();

  int getNotModifiedCount();

  int getFailedCount();

  void addFiltered();

  int getFilteredCount();

  void add(AtlasUserResult result);

  int getResultCount();
}
