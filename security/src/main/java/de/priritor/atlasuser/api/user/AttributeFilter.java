package de.priritor.atlasuser.api.user;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * A filter on user attributes; it is tested with the user's values of the attributes it names.
 */
public interface AttributeFilter extends Predicate<Map<String, Set<String>>> {

  /**
   * The attributes whose values the predicate reads; fetch at least these before testing a user.
   */
  @Nonnull
  Collection<String> getAttributeNames();
}
