/*
 * Outcome of one group operation: the reference, the operation run, the input, initial and
 * resulting groups, messages, and on failure an error type and exception info. Optional getters
 * are empty for parts not set; builder(reference) starts an AtlasGroupResultBuilder, which marks
 * the result failed once any error is recorded.
 */
package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.group.AtlasGroupResultBuilder;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface AtlasGroupResult {

  enum Operation {
    ADDED, DELETED, UPDATED, MEMBER_ADDED, MEMBER_REMOVED, NOT_MODIFIED
  }

  enum ErrorType {
    NOT_FOUND, NOT_UNIQUE, OPERATION_FAILED
  }

  static AtlasGroupResultBuilder builder(@Nonnull AtlasGroupReference reference) {
    return new AtlasGroupResultBuilder(reference);
  }

  @Nonnull
  AtlasGroupReference getReference();

  @Nonnull
  Optional<Operation> getOperation();

  @Nonnull
  Optional<AtlasGroup> getInputGroup();

  @Nonnull
  Optional<AtlasGroup> getInitialGroup();

  @Nonnull
  Optional<AtlasGroup> getResultingGroup();

  @Nonnull
  Optional<ExceptionInfo> getExceptionInfo();

  @Nonnull
  Optional<List<String>> getMessages();

  @Nonnull
  Optional<ErrorType> getErrorType();

  boolean isSuccess();

  boolean isModified();

  long getTimestamp();
}
