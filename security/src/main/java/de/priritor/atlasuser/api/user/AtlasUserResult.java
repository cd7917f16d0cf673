/*
 * Describes the outcome of one operation on the user a reference points to. It records what was
 * done, the input, initial and resulting users, the error type, messages or exception info, a JSON
 * diff and a timestamp. Results come from AtlasUserResultBuilder, or from JSON, which Jackson
 * reads into ImmutableAtlasUserResult.
 */
package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@JsonDeserialize(as=ImmutableAtlasUserResult.class)
@Immutable
public interface AtlasUserResult {

  enum ErrorType {
    NOT_FOUND, NOT_UNIQUE, OPERATION_FAILED, DIRECTORY_NOT_FOUND, INVALID_SEARCH_ATTRIBUTE, VALIDATION_FAILED, NONE;
  }

  enum Operation {
    ADDED, DELETED, UPDATED, NOT_MODIFIED, NONE, FILTERED, FAILED
  }

  static AtlasUserResultBuilder builder(final AtlasUserReference userReference) {
    return new AtlasUserResultBuilder(userReference);
  }

  static AtlasUserResult fromJson(String json) {
    return ImmutableAtlasUserResult.fromJson(json);
  }

  @Nonnull
  AtlasUserReference getReference();

  @Nonnull
  Operation getOperation();

  @Nonnull
  Optional<AtlasUser> getInputUser();

  @Nonnull
  Optional<AtlasUser> getInitialUser();

  @Nonnull
  Optional<AtlasUser> getResultingUser();

  @Nonnull
  Optional<ExceptionInfo> getExceptionInfo();

  @Nonnull
  Optional<List<String>> getMessages();

  @Nonnull
  ErrorType getErrorType();

  @Nonnull
  Optional<AtlasUserResult> getRemoveInOtherResult();
  
  @Nonnull
  Optional<JsonNode> getDiff();

  /**
   * Timestamp of the user's updated property from its object from Atlassian or 0 if not present.
   *
   * @return the timestamp of the user's updated attribute or 0
   */
  long getTimestamp();

  /**
   * Returns the timestamp as a String.
   *
   * @return the timestamp as String
   */
  @Nonnull
  String getTimestampAsString();

  boolean isModified();

  boolean isNotFound();

  boolean isSimulated();

  boolean isSuccess();

  /**
   * Only ADDED, DELETED and UPDATED count as changes; NOT_MODIFIED, NONE, FILTERED and FAILED give
   * false, and a null operation does too because == is used.
   */
  static boolean isModified(final Operation operation) {
    return operation == Operation.ADDED || operation == Operation.DELETED || operation == Operation.UPDATED;
  }

}
