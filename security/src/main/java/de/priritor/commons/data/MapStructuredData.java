/*
 * Lets a JSON object node act both as StructuredData and as a java.util.Map. Every Map operation
 * works directly on the underlying plain map, so changes through either view affect the same data.
 */
package de.priritor.commons.data;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map node of {@link StructuredData}. As a {@link Map} it shows the plain values, so that Groovy scripts
 * can read it as {@code con.emails} or {@code con.containsKey("emails")}; {@link #get(String)} wraps the value.
 */
public class MapStructuredData extends StructuredData implements Map<String, Object> {

    MapStructuredData(@Nonnull final Map<String, Object> data) {
        super(data);
    }

    /**
     * The String overload wraps the value, so navigation can chain, as in
     * get("error").get("message"). The Object overload below returns the raw value.
     */
    @Nonnull
    public StructuredData get(@Nonnull final String key) {
        return wrap(asPlainMap().get(key));
    }

    @Override
    @Nullable
    public Object get(final Object key) {
        return asPlainMap().get(key);
    }

    @Override
    public int size() {
        return asPlainMap().size();
    }

    @Override
    public boolean isEmpty() {
        return asPlainMap().isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return asPlainMap().containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return asPlainMap().containsValue(value);
    }

    @Override
    public Object remove(final Object key) {
        return asPlainMap().remove(key);
    }

    @Override
    public void putAll(@Nonnull final Map<? extends String, ?> other) {
        // Each entry goes through StructuredData.put, so nested wrappers, maps and collections are
        // turned into plain values before they are stored.
        other.forEach(this::put);
    }

    @Override
    public void clear() {
        asPlainMap().clear();
    }

    @Nonnull
    @Override
    public Set<String> keySet() {
        return asPlainMap().keySet();
    }

    @Nonnull
    @Override
    public Collection<Object> values() {
        return asPlainMap().values();
    }

    @Nonnull
    @Override
    public Set<Entry<String, Object>> entrySet() {
        return asPlainMap().entrySet();
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hash follow the plain map, so this equals any Map with the same entries, as
        // the Map contract requires.
        return o instanceof Map && asPlainMap().equals(o);
    }

    @Override
    public int hashCode() {
        return asPlainMap().hashCode();
    }
}
