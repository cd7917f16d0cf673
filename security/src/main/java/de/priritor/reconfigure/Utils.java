/*
 * Forwards the cache-control constants and OK responses to the commons task Utils, routes JSON
 * writing through JSONUtil, and keeps a separate default ObjectMapper that callers fetch through
 * getObjectMapper.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.JSONUtil;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

/**
 * The REST helpers of {@link de.priritor.commons.task.impl.Utils}, with JSON writing and the mapper the
 * configuration is read with.
 */
public final class Utils {

    public static final String CC_NO_CACHE_STRING = de.priritor.commons.task.impl.Utils.CC_NO_CACHE_STRING;
    public static final CacheControl CC_NO_CACHE = de.priritor.commons.task.impl.Utils.CC_NO_CACHE;

    /**
     * Distinct from JSONUtil's mapper, so configuring this one does not change how toJson writes.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private Utils() {
    }

    public static String toJson(final Object object) {
        return JSONUtil.asJson(object);
    }

    public static Response toOkResponse(final Object entity) {
        return de.priritor.commons.task.impl.Utils.toOkResponse(entity);
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
