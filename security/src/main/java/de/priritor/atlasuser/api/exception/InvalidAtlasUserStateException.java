/*
 * Unchecked exception carrying only a message about an invalid user state.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidAtlasUserStateException extends RuntimeException {

  public InvalidAtlasUserStateException(String message) {
    super(message);
  }
}
