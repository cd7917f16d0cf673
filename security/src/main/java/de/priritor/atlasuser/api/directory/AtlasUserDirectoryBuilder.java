/*
 * Mutable, chainable builder for AtlasUserDirectory, used both by code and by Jackson. Each setter
 * stores one value and returns this, and with adds one attribute entry. build passes the current
 * state to the package-private constructor, which copies the attribute map. The builder can
 * therefore be changed further or reused after build without affecting directories it has already
 * built.
 */
package de.priritor.atlasuser.api.directory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * An empty prefix lets Jackson match JSON property names directly to the setter names, for example
 * "writable" to writable(boolean).
 */
@JsonPOJOBuilder(withPrefix = "")
public class AtlasUserDirectoryBuilder {
  /**
   * Defaults for values that are never set: id -1, an empty description, the four flags writable,
   * atlasUser, internal and active set to true, and useNestedGroups set to false.
   */
  private long id = -1;
  private String name;
  private String description = "";
  private boolean writable = true;
  private boolean atlasUser = true;
  private boolean internal = true;
  private boolean active = true;
  private boolean useNestedGroups = false;
  /**
   * No setter takes the whole map, so this annotation lets Jackson fill the field directly.
   */
  @JsonProperty private Map<String, String> attributes = new HashMap<>();

  AtlasUserDirectoryBuilder() {}

  AtlasUserDirectoryBuilder(AtlasUserDirectory directory) {
    this.id = directory.getId();
    this.name = directory.getName();
    this.description = directory.getDescription();
    this.writable = directory.isWritable();
    this.atlasUser = directory.isAtlasUser();
    this.internal = directory.isInternal();
    this.attributes = new HashMap<>(directory.getAttributes());
    this.active = directory.isActive();
    this.useNestedGroups = directory.isUseNestedGroups();
  }

  public AtlasUserDirectoryBuilder id(long id) {
    this.id = id;
    return this;
  }

  public AtlasUserDirectoryBuilder name(String name) {
    this.name = name;
    return this;
  }

  public AtlasUserDirectoryBuilder description(String description) {
    this.description = description;
    return this;
  }

  public AtlasUserDirectoryBuilder writable(boolean writable) {
    this.writable = writable;
    return this;
  }

  public AtlasUserDirectoryBuilder atlasUser(boolean atlasUser) {
    this.atlasUser = atlasUser;
    return this;
  }

  public AtlasUserDirectoryBuilder internal(boolean internal) {
    this.internal = internal;
    return this;
  }

  /**
   * A repeated key replaces the earlier value.
   */
  public AtlasUserDirectoryBuilder with(String key, String value) {
    this.attributes.put(key, value);
    return this;
  }

  public AtlasUserDirectoryBuilder active(boolean active) {
    this.active = active;
    return this;
  }

  public AtlasUserDirectoryBuilder useNestedGroups(boolean useNestedGroups) {
    this.useNestedGroups = useNestedGroups;
    return this;
  }

  public AtlasUserDirectory build() {
    return new AtlasUserDirectory(
        this.id,
        this.name,
        this.description,
        this.writable,
        this.atlasUser,
        this.internal,
        this.active,
        this.useNestedGroups,
        this.attributes);
  }
}
