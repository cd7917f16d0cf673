package de.priritor.commons.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @return true if the value equals one of the patterns (ignoring case) or matches it as a regular expression
     */
    public static boolean matchesAny(@Nonnull final String value, @Nonnull final Collection<String> patterns) {
        // Case-insensitive equality is tried before the regex, so a literal pattern still matches
        // itself. For example, pattern "a+b" matches value "a+b" by equality, although as a regex
        // it would not.
        return patterns.stream().anyMatch(pattern -> value.equalsIgnoreCase(pattern) || matches(value, pattern));
    }

    /**
     * @return true if both collections hold the same elements, regardless of order and duplicates
     */
    public static boolean containsSame(@Nonnull final Collection<String> a, @Nonnull final Collection<String> b) {
        // Compares as sets: ["a", "a", "b"] and ["b", "a"] count as the same. The comparison is
        // case-sensitive.
        return new HashSet<>(a).equals(new HashSet<>(b));
    }

    @Nonnull
    public static String formatAsString(@Nonnull final Collection<String> values) {
        return String.join(", ", values);
    }

    private static boolean matches(final String value, final String regex) {
        try {
            // The pattern is compiled on every call and must match the whole value. An invalid
            // pattern counts as no match instead of throwing.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches();
        } catch (final PatternSyntaxException e) {
            return false;
        }
    }
}
