/*
 * Validation failure for a user whose name is taken in a lower directory; the reported value is
 * ATTR_NEW_NAME when present, else the user's name, which may print as <null>.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUser;

import javax.annotation.Nonnull;

public class UserPresentInALowerDirectoryException extends AtlasUserValidationFailedException {

  public UserPresentInALowerDirectoryException(
      @Nonnull AtlasUser user, @Nonnull String directoryId, @Nonnull String directoryName) {
    super(
        user.getReference(),
        "ATTR_NAME",
        user.get("ATTR_NEW_NAME").orElse(user.getName()),
        "a user with this name is present in the lower directory " + directoryName + " (" + directoryId + ")");
  }
}
