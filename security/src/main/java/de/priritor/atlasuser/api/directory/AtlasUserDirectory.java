/*
 * Value object for one user directory: an id, a name, a description, boolean flags and a map of
 * string attributes. Every field is final, and the attribute map is copied both when the object is
 * built and when getAttributes hands it out, so an instance cannot be altered through its own
 * methods. Instances are made through AtlasUserDirectoryBuilder, whether from code or from JSON,
 * and asJson writes them back out.
 */
package de.priritor.atlasuser.api.directory;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.commons.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Jackson builds instances through AtlasUserDirectoryBuilder, so a JSON document that leaves out a
 * property gets the builder's default for it.
 */
@JsonDeserialize(builder = AtlasUserDirectoryBuilder.class)
public class AtlasUserDirectory {

  private final long id;
  private final String name;
  private final String description;
  private final boolean writable;
  private final boolean atlasUser;
  private final boolean internal;
  private final Map<String, String> attributes;
  private final boolean active;
  private final boolean useNestedGroups;

  public static AtlasUserDirectoryBuilder builder() {
    return new AtlasUserDirectoryBuilder();
  }

  /**
   * Starts from every value of an existing directory, id included, so the result differs only in
   * the fields set afterwards.
   */
  public static AtlasUserDirectoryBuilder builder(AtlasUserDirectory fromDirectory) {
    return new AtlasUserDirectoryBuilder(fromDirectory);
  }

  /**
   * Package-private, with build() as the caller shown. Copying the map means later with() calls on
   * the same builder never reach this object.
   */
  AtlasUserDirectory(
      final long id,
      @Nonnull final String name,
      @Nonnull final String description,
      final boolean writable,
      final boolean atlasUser,
      final boolean internal,
      final boolean active,
      final boolean useNestedGroups,
      final Map<String, String> attributes) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.writable = writable;
    this.atlasUser = atlasUser;
    this.internal = internal;
    this.active = active;
    this.useNestedGroups = useNestedGroups;
    this.attributes = new HashMap<>(attributes);
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isWritable() {
    return writable;
  }

  public boolean isAtlasUser() {
    return atlasUser;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isUseNestedGroups() {
    return useNestedGroups;
  }

  /**
   * Returns a new copy on each call, so changes made by the caller never reach this directory.
   */
  public Map<String, String> getAttributes() {
    return new HashMap<>(attributes);
  }

  public String getAttribute(@Nonnull String key) {
    return attributes.get(key);
  }

  /**
   * Only id, name and description take part, the same three used by hashCode. Directories that
   * differ only in their flags or attributes therefore compare equal.
   */
  @Override
  public boolean equals(Object otherObj) {
    if (otherObj instanceof AtlasUserDirectory) {
      AtlasUserDirectory other = (AtlasUserDirectory) otherObj;
      return other.id == this.id
          && Objects.equals(this.description, other.description)
          && Objects.equals(this.name, other.name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, description);
  }

  public String asJson() {
    return JSONUtil.asJson(this);
  }
}
