package de.priritor.commons.util.boundedregex;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A regular expression with its replacement, applied with a time limit so that a bad expression cannot hang a sync.
 */
public class RegexAndReplacement {

    /**
     * The budget covers one whole apply call, counted from just before matching starts. It is not
     * a limit per match.
     */
    public static final long TIMEOUT_MILLIS = 1000;

    private final String regex;
    private final String replacement;

    @JsonCreator
    public RegexAndReplacement(@JsonProperty("regex") @Nullable final String regex,
                               @JsonProperty("replacement") @Nullable final String replacement) {
        this.regex = regex;
        // A null replacement is stored as an empty string, so matches are deleted and
        // getReplacement never returns null.
        this.replacement = replacement == null ? "" : replacement;
    }

    @Nullable
    public String getRegex() {
        return regex;
    }

    @Nonnull
    public String getReplacement() {
        return replacement;
    }

    /**
     * @return true if the regex is present and compiles
     */
    public boolean validate() {
        if (regex == null) {
            return false;
        }
        try {
            Pattern.compile(regex);
            return true;
        } catch (final PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * Replaces every match of the regex in the value.
     *
     * @return the replaced value, or null if the regex does not match the value (nothing applied)
     * @throws TimeoutExceededException if matching takes longer than {@link #TIMEOUT_MILLIS}
     */
    @Nullable
    public String apply(@Nonnull final String value) throws TimeoutExceededException {
        // The pattern is compiled on every call. A null or invalid regex throws here, not as
        // TimeoutExceededException, and validate() reports both cases up front.
        final Pattern pattern = Pattern.compile(regex);
        // The wrapper makes the limit work: Matcher has no timeout of its own, but it reads the
        // input through this CharSequence.
        final Matcher matcher = pattern.matcher(new DeadlineCharSequence(value, System.currentTimeMillis() + TIMEOUT_MILLIS));
        try {
            // find() runs first so a value with no match returns null. replaceAll then resets the
            // matcher and scans again under the same deadline. '$' and '\' in the replacement act
            // as group references and escapes.
            return matcher.find() ? matcher.replaceAll(replacement) : null;
        } catch (final DeadlineExceeded e) {
            throw new TimeoutExceededException(pattern, value, TIMEOUT_MILLIS);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RegexAndReplacement that = (RegexAndReplacement) o;
        // replacement is never null after construction, so a plain equals is enough for it.
        return Objects.equals(regex, that.regex) && replacement.equals(that.replacement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regex, replacement);
    }

    /** The regex engine reads every character through charAt, so the deadline is checked there. */
    private static final class DeadlineCharSequence implements CharSequence {
        private final CharSequence value;
        private final long deadline;

        DeadlineCharSequence(final CharSequence value, final long deadline) {
            this.value = value;
            this.deadline = deadline;
        }

        /**
         * The clock is checked on every character read, so a runaway backtracking scan stops at
         * its next read after the deadline.
         */
        @Override
        public char charAt(final int index) {
            if (System.currentTimeMillis() > deadline) {
                throw new DeadlineExceeded();
            }
            return value.charAt(index);
        }

        @Override
        public int length() {
            return value.length();
        }

        @Override
        public CharSequence subSequence(final int start, final int end) {
            // Subsequences keep the same absolute deadline, so reading them does not restart the
            // budget.
            return new DeadlineCharSequence(value.subSequence(start, end), deadline);
        }

        @Nonnull
        @Override
        public String toString() {
            // toString reads the text without any deadline check.
            return value.toString();
        }
    }

    private static final class DeadlineExceeded extends RuntimeException {
        DeadlineExceeded() {
            // No message, cause, suppression or stack trace. It only signals the timeout to apply,
            // which keeps throwing it cheap.
            super(null, null, false, false);
        }
    }
}
