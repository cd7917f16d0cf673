package de.priritor.commons.util;

import javax.annotation.Nullable;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Makes a value safe for a log line: line breaks and other control characters become '_'.
     */
    @Nullable
    public static String sanitize(@Nullable final String value) {
        // \p{Cntrl} covers only ASCII control characters (0x00–0x1F and 0x7F). For example,
        // "a\r\nb" becomes "a__b".
        return value == null ? null : value.replaceAll("\\p{Cntrl}", "_");
    }
}
