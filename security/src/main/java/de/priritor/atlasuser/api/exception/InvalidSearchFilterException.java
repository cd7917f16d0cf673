/*
 * Checked exception for a rejected search filter; UnexpectedAttributeValueException extends it.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidSearchFilterException extends Exception {

  public InvalidSearchFilterException(String message) {
    super(message);
  }
}
