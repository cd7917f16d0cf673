/*
 * Unchecked wrapper that lets an AtlasUserOperationFailedException pass through code that cannot
 * throw checked exceptions; getCause returns it already typed, and the cast holds because the only
 * constructor takes that type.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserOperationFailedRuntimeException extends RuntimeException {

  public AtlasUserOperationFailedRuntimeException(AtlasUserOperationFailedException cause) {
    super(cause);
  }

  @Override
  public synchronized AtlasUserOperationFailedException getCause() {
    return (AtlasUserOperationFailedException) super.getCause();
  }
}
