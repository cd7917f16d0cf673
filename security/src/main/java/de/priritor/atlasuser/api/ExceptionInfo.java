/*
 * Describes a throwable as data, with its cause chain, creation time and a JSON form; from()
 * builds the ExceptionInfoImpl for it.
 */
package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import javax.annotation.Nonnull;

public interface ExceptionInfo {

  @Nonnull
  static ExceptionInfo from(@Nonnull Throwable throwable) {
    return new ExceptionInfoImpl(throwable, true);
  }

  ExceptionInfo getCause();

  String getClassName();

  String getMessage();

  long getCreationNanoTime();

  boolean isLogged();

  String asJson();
}
