/*
 * Read-only view of a group: its reference plus attributes mapping each key to a set of values;
 * builder() returns a fresh AtlasGroupBuilder on each call.
 */
package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public interface AtlasGroup {

  static AtlasGroupBuilder builder() {
    return new AtlasGroupBuilder();
  }

  @Nonnull
  AtlasGroupReference getReference();

  @Nonnull
  Map<String, Set<String>> getAttributes();

  @Nonnull
  Set<String> getAttributeKeys();
}
