/*
 * Set helpers that return new sets and leave the arguments untouched; of keeps argument order and
 * drops duplicates, while difference and intersect return unordered hash sets.
 */
package de.priritor.commons.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public final class SetUtil {

    private SetUtil() {
    }

    @Nonnull
    @SafeVarargs
    public static <T> Set<T> of(final T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * @return the elements of a that are not in b
     */
    @Nonnull
    public static <T> Set<T> difference(@Nonnull final Set<T> a, @Nonnull final Set<T> b) {
        final Set<T> result = new HashSet<>(a);
        // For example, a = {1, 2, 3} and b = {2, 4} give {1, 3}.
        result.removeAll(b);
        return result;
    }

    @Nonnull
    public static <T> Set<T> intersect(@Nonnull final Set<T> a, @Nonnull final Set<T> b) {
        final Set<T> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }
}
