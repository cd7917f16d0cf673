/*
 * Holds an immutable pair of an optional key and value. Both are fixed at construction and either
 * may be null.
 */
package de.priritor.usersync.util;

import javax.annotation.Nullable;

public class KeyValue {

    @Nullable
    private final String key;
    @Nullable
    private final String value;

    public KeyValue(@Nullable final String key, @Nullable final String value) {
        this.key = key;
        this.value = value;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public String getValue() {
        return value;
    }
}
