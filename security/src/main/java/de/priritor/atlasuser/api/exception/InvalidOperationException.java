/*
 * Checked exception carrying only a message about an operation that is not allowed.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidOperationException extends Exception {

  public InvalidOperationException(String message) {
    super(message);
  }
}
