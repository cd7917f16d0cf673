/*
 * Checked exception whose message names an attribute that cannot be used in a search.
 */
package de.priritor.atlasuser.api.exception;

import javax.annotation.Nonnull;

public class AttributeNotSearchableException extends Exception {

  public AttributeNotSearchableException(@Nonnull String attributeName) {
    super("Attribute " + attributeName + " is not searchable");
  }
}
