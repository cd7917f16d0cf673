/*
 * Subtype of InvalidSearchFilterException, so handlers of that type catch it too.
 */
package de.priritor.atlasuser.api.exception;

public class UnexpectedAttributeValueException extends InvalidSearchFilterException {

  public UnexpectedAttributeValueException(String message) {
    super(message);
  }
}
