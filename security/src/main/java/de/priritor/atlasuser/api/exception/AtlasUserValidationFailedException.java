/*
 * Checked exception whose message names the user reference, the attribute and its value; a null
 * value prints as <null>, and the given message is trimmed before it is appended.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AtlasUserValidationFailedException extends Exception {

  public AtlasUserValidationFailedException(
      @Nonnull AtlasUserReference reference,
      @Nonnull String attributeName,
      @Nullable String value,
      @Nonnull String message) {
    super("Validation of " + attributeName + " with value <" + value + "> failed for " + reference + ": " + message.trim());
  }
}
