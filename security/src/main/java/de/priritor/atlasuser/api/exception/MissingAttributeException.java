/*
 * Checked exception for a user lacking a required attribute; the private constructor is reached
 * only through factories that return Suppliers, so the exception is built only when a caller such
 * as Optional.orElseThrow actually needs it.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class MissingAttributeException extends Exception {

  private MissingAttributeException(@Nonnull AtlasUserReference reference, @Nonnull String attributeName) {
    super("Attribute " + attributeName + " is missing for " + reference);
  }

  public static Supplier<MissingAttributeException> username(@Nonnull AtlasUserReference reference) {
    return () -> new MissingAttributeException(reference, "ATTR_NAME");
  }

  public static Supplier<MissingAttributeException> email(@Nonnull AtlasUserReference reference) {
    return () -> new MissingAttributeException(reference, "ATTR_EMAIL");
  }
}
