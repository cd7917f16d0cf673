/*
 * Unchecked exception for user handling errors, built from either a message or a cause.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserRuntimeException extends RuntimeException {

  public AtlasUserRuntimeException(String message) {
    super(message);
  }

  public AtlasUserRuntimeException(Throwable cause) {
    super(cause);
  }
}
