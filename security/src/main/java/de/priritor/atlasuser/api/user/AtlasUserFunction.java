package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;

import java.util.Optional;

/**
 * A function applied to a user, e.g. by {@link AtlasUserAdapter#applyToAll}, that may return a
 * result for that user.
 */
@FunctionalInterface
public interface AtlasUserFunction {

  /**
   * An empty Optional means the call produced no result for this user.
   */
  Optional<AtlasUserResult> apply(AtlasUser user, AtlasUserStatusObject statusObject,
      boolean simulate);
}
