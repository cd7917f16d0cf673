package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads JSON request bodies into the parameter types of the REST resources (a String body stays as it is); a body
 * that cannot be read is answered with 400.
 */
@Named
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class JsonEntityReader implements MessageBodyReader<Object> {

    /**
     * String bodies are left to the runtime's own reader, so endpoints taking a String receive the
     * raw text.
     */
    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return type != String.class;
    }

    @Override
    public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType,
                           final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream) throws IOException {
        try {
            // The whole body is read into memory and decoded as UTF-8, whatever charset the media
            // type names. Deserialization errors become 400, while I/O errors propagate as
            // IOException.
            return JSONUtil.fromJson(new String(entityStream.readAllBytes(), StandardCharsets.UTF_8), type);
        } catch (JSONUtil.JsonDeserializationFailedException e) {
            throw new WebApplicationException(e, 400);
        }
    }
}
