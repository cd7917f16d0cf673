package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user as a reference plus a multi-valued attribute map, where each key maps to a set of values.
 */
public interface AtlasUser {

  static AtlasUserBuilder builder() {
    return new AtlasUserBuilder();
  }

  @Nonnull
  AtlasUserReference getReference();

  @Nonnull
  Map<String, Set<String>> getAttributes();

  /** The first value of the attribute, if any. */
  @Nonnull
  Optional<String> get(@Nonnull String key);

  /** The values of the attribute, empty if it is missing. */
  @Nonnull
  Set<String> getAttributeValues(@Nonnull String key);

  @Nonnull
  Set<String> getAttributeKeys();

  boolean containsKey(@Nonnull String key);

  boolean isActive();

  boolean isAdminOrSysAdmin();

  /**
   * May be null, so code that takes this as a username has to allow for null.
   */
  @Nullable
  String getName();
}
