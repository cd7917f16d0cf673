/*
 * Checked exception for a failed user operation, carrying a message, a cause, or both, through the
 * standard Exception constructors.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserOperationFailedException extends Exception {

  public AtlasUserOperationFailedException(String message) {
    super(message);
  }

  public AtlasUserOperationFailedException(Throwable cause) {
    super(cause);
  }

  public AtlasUserOperationFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
