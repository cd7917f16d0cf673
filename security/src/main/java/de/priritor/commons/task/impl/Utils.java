/*
 * Builds HTTP responses that carry an entity as JSON and forbid caching.
 */
package de.priritor.commons.task.impl;

import de.priritor.commons.util.JSONUtil;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class Utils {

    public static final String CC_NO_CACHE_STRING = "no-cache, no-store, must-revalidate";
    /**
     * Parsed once from the string above and reused by every response built here.
     */
    public static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_STRING);

    private Utils() {
        // do nothing
    }

    public static Response toOkResponse(Object entity) {
        return Response.ok().entity(JSONUtil.asJson(entity)).cacheControl(Utils.CC_NO_CACHE).build();
    }
}
