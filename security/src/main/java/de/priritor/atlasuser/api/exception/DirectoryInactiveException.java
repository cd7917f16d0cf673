/*
 * Checked exception for an inactive Crowd directory; the message takes the directory's name and id
 * at construction, and the directory itself is not kept.
 */
package de.priritor.atlasuser.api.exception;

import com.atlassian.crowd.embedded.api.Directory;

import javax.annotation.Nonnull;

public class DirectoryInactiveException extends Exception {

  public DirectoryInactiveException(@Nonnull Directory directory) {
    super("Directory " + directory.getName() + " (" + directory.getId() + ") is inactive");
  }
}
