package de.priritor.atlasuser.api.user;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A read-only view of which applications exist and which groups and users grant access to each of
 * them.
 */
public interface ApplicationAccessAdapter {

  @Nonnull
  Set<String> getAvailableApplicationKeys();

  /** The groups giving access to the application, or to any application for ANY_APPLICATION. */
  @Nonnull
  Set<String> getGroupsGivingAccess(@Nonnull String applicationKey);

  /** The names of the users that have access to the application without a group. */
  @Nonnull
  Collection<String> getUsersWithDirectAccess(@Nonnull String applicationKey);
}
