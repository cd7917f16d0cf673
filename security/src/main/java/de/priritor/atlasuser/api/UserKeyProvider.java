/*
 * Maps user names to user keys and back. The reverse lookup also returns the id of the directory
 * holding the user, and both lookups may return null.
 */
package de.priritor.atlasuser.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UserKeyProvider {

  @Nullable
  String getUserKeyForUsername(@Nonnull String username);

  @Nullable
  UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey);

  class UsernameAndDirectory {
    private final String username;
    /**
     * The directory's numeric id, kept as a long alongside the name.
     */
    private final long directory;

    public UsernameAndDirectory(@Nonnull String username, long directory) {
      this.username = username;
      this.directory = directory;
    }

    @Nonnull
    public String getUsername() {
      return username;
    }

    public long getDirectory() {
      return directory;
    }
  }
}
