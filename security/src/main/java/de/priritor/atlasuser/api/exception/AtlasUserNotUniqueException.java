/*
 * Checked exception with a fixed message, raised when more than one active user matches a lookup.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserNotUniqueException extends Exception {

  public AtlasUserNotUniqueException() {
    super("More than one active user matches");
  }
}
