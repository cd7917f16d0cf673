/*
 * Checked exception whose message names a directory name already in use.
 */
package de.priritor.atlasuser.api.exception;

public class DirectoryNameExistsAlreadyException extends Exception {

  public DirectoryNameExistsAlreadyException(String name) {
    super("A directory named " + name + " exists already");
  }
}
