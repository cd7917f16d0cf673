/*
 * Checked exception whose message reports either the regex and input whose processing ran past a
 * timeout in milliseconds, or, from the no-argument constructor, an interrupted wait for a result.
 */
package de.priritor.commons.util.boundedregex;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class TimeoutExceededException extends Exception {

    /**
     * Pattern.toString returns the source expression, so this message matches the one the String
     * constructor builds.
     */
    public TimeoutExceededException(@Nonnull Pattern pattern, @Nonnull String value, long timeout) {
        super("Processing regex " + pattern.toString() + " with value " + value + " exceeded the timeout of " + timeout + " millisenconds.");
    }

    public TimeoutExceededException(@Nonnull String regex, @Nonnull String value, long timeout) {
        super("Processing regex " + regex + " with value " + value + " exceeded the timeout of " + timeout + " milliseconds.");
    }

    public TimeoutExceededException() {
        super("Interrupted while waiting for the result");
    }
}
