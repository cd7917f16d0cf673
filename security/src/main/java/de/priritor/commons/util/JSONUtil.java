/*
 * Converts objects to and from JSON text through one shared Jackson mapper; processing errors
 * become unchecked exceptions, except in isValidJson, which reports them as false.
 */
package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.validate.api.JsonSerializationFailedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class JSONUtil {

    /**
     * Built once with default settings; Jackson mappers are thread-safe once configured, so static
     * callers can share it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private JSONUtil() {
    }

    /**
     * @throws JsonSerializationFailedException if the object cannot be written as JSON
     */
    @Nonnull
    public static String asJson(@Nullable final Object object) {
        try {
            // A null object is written as the JSON literal null.
            return objectMapper.writeValueAsString(object);
        } catch (final JsonProcessingException e) {
            throw new JsonSerializationFailedException(e);
        }
    }

    /**
     * @throws JsonDeserializationFailedException if the JSON cannot be read as the given type
     */
    public static <T> T fromJson(@Nonnull final String json, @Nonnull final Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (final JsonProcessingException e) {
            throw new JsonDeserializationFailedException(e);
        }
    }

    public static boolean isValidJson(@Nullable final String json) {
        // Null is answered as invalid without reaching the parser.
        if (json == null) {
            return false;
        }
        try {
            // Any well-formed JSON value counts, so a bare number such as 42 is valid, not only
            // objects.
            objectMapper.readTree(json);
            return true;
        } catch (final JsonProcessingException e) {
            return false;
        }
    }

    public static class JsonDeserializationFailedException extends RuntimeException {
        public JsonDeserializationFailedException(final Throwable cause) {
            super(cause);
        }
    }
}
