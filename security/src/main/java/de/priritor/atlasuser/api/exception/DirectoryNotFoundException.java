/*
 * Checked exception whose message holds the id of a directory that was not found.
 */
package de.priritor.atlasuser.api.exception;

public class DirectoryNotFoundException extends Exception {

  public DirectoryNotFoundException(long directoryId) {
    super("Directory " + directoryId + " was not found");
  }
}
