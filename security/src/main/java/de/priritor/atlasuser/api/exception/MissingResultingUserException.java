/*
 * Checked exception for a result without a resulting user, handed out as a Supplier so it is
 * created only on demand.
 */
package de.priritor.atlasuser.api.exception;

import java.util.function.Supplier;

public class MissingResultingUserException extends Exception {

  private MissingResultingUserException() {
    super("The result holds no resulting user");
  }

  public static Supplier<MissingResultingUserException> supplier() {
    return MissingResultingUserException::new;
  }
}
