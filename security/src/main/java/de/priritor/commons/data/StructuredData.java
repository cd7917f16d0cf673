/*
 * Wraps data parsed from JSON, or built from Java maps, as a tree of maps, lists and plain values
 * that can be navigated and edited. wrap puts map nodes into MapStructuredData and everything else
 * into this class. create and put convert nested wrappers, maps and collections back to plain
 * form, so the stored tree holds no wrappers. A dotted path can be compiled once with prepareFind
 * and evaluated against any instance with findString.
 */
package de.priritor.commons.data;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.JSONUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Data as read from JSON: maps, lists and plain values (String, Number, Boolean), wrapped for navigation.
 */
public class StructuredData {

    /**
     * Shared Jackson mapper. Reading into Object gives LinkedHashMap for JSON objects, ArrayList
     * for arrays, and boxed numbers, strings and booleans for the rest.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    protected final Object data;

    protected StructuredData(@Nullable final Object data) {
        this.data = data;
    }

    @Nonnull
    public static StructuredData create() {
        return new MapStructuredData(new LinkedHashMap<>());
    }

    @Nonnull
    public static StructuredData create(@Nonnull final Map<String, ?> map) {
        return new MapStructuredData(toPlainMap(map));
    }

    @Nonnull
    public static StructuredData parseJson(@Nonnull final String json) {
        try {
            return wrap(objectMapper.readValue(json, Object.class));
        } catch (final JsonProcessingException e) {
            // Parse errors become the unchecked JSONUtil exception, so callers do not have to
            // catch a checked one.
            throw new JSONUtil.JsonDeserializationFailedException(e);
        }
    }

    /**
     * Compiles a dotted path (e.g. "error.message") into a script for {@link #findString(Script)}.
     */
    @Nonnull
    public static Script prepareFind(@Nonnull final String expression) {
        // Each dot-separated part becomes a quoted property name, joined by safe navigation. For
        // example, "error.message" gives data?.'error'?.'message', so a missing level yields null
        // instead of throwing.
        final String path = Arrays.stream(expression.split("\\."))
            .map(part -> "'" + part.replace("\\", "\\\\").replace("'", "\\'") + "'")
            .collect(Collectors.joining("?."));
        return new GroovyShell().parse("data?." + path);
    }

    /**
     * @return the value at the path of the prepared script as text, or null if there is none
     */
    @Nullable
    public String findString(@Nonnull final Script expression) {
        final Binding binding = new Binding();
        binding.setVariable("data", data);
        // a new script instance per call, as prepared scripts are shared between threads
        final Object result = InvokerHelper.createScript(expression.getClass(), binding).run();
        // Any non-null result, not only a string, is turned into text through toString.
        return result == null ? null : result.toString();
    }

    public Object put(@Nonnull final String key, @Nullable final Object value) {
        // Works only when this node's data is a map. The value is stored in plain form.
        return asPlainMap().put(key, toPlain(value));
    }

    @Nonnull
    public MapStructuredData asMap() {
        // Wraps the same map without copying it, so edits through the view change this node.
        return new MapStructuredData(asPlainMap());
    }

    @Nonnull
    public List<StructuredData> asList() {
        // Needs collection data. Each element is wrapped, and map elements become
        // MapStructuredData.
        return ((Collection<?>) data).stream().map(StructuredData::wrap).collect(Collectors.toList());
    }

    @Nullable
    public String asString() {
        return data == null ? null : data.toString();
    }

    @JsonValue
    Object jsonValue() {
        return data;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> asPlainMap() {
        return (Map<String, Object>) data;
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    static StructuredData wrap(@Nullable final Object plainValue) {
        // Only maps get the map subclass. Lists and plain values stay in this class and are read
        // with asList and asString.
        if (plainValue instanceof Map) {
            return new MapStructuredData((Map<String, Object>) plainValue);
        }
        return new StructuredData(plainValue);
    }

    private static Map<String, Object> toPlainMap(final Map<?, ?> map) {
        final Map<String, Object> plain = new LinkedHashMap<>();
        // Keys become strings through String.valueOf, so a key 1 and a key "1" collide and the
        // later entry wins.
        map.forEach((k, v) -> plain.put(String.valueOf(k), toPlain(v)));
        return plain;
    }

    @Nullable
    private static Object toPlain(@Nullable final Object value) {
        if (value instanceof StructuredData) {
            // The wrapper's data is taken as it is, with no further conversion.
            return ((StructuredData) value).data;
        }
        if (value instanceof Map) {
            return toPlainMap((Map<?, ?>) value);
        }
        // Any collection, including a set, becomes an ArrayList with each element converted.
        if (value instanceof Collection) {
            final List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(toPlain(v)));
            return list;
        }
        return value;
    }
}
