/*
 * Substitutes a fallback for a null value; the fallback itself may be null.
 */
package de.priritor.commons.util;

import javax.annotation.Nullable;

public final class Elvis {

    private Elvis() {
    }

    public static <T> T ifNull(@Nullable final T value, final T fallback) {
        return value == null ? fallback : value;
    }
}
