package de.priritor.reconfigure;

import de.priritor.commons.task.impl.Utils;
import de.priritor.commons.util.JSONUtil;

import javax.inject.Named;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers refused REST requests: 401 if no one is logged in or web sudo is missing, 403 for a user without the
 * privilege; the body is the message as a JSON string.
 */
public final class PrivilegeExceptionMappers {

    private PrivilegeExceptionMappers() {
    }

    private static Response refuse(final int status, final Exception e) {
        // The message is written as a JSON string to match the JSON type; no-cache keeps a refusal
        // from being served again from a cache.
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(JSONUtil.asJson(e.getMessage())).cacheControl(Utils.CC_NO_CACHE).build();
    }

    @Named
    @Provider
    public static class InsufficientUserPrivilegeMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {
        @Override
        public Response toResponse(final InsufficientUserPrivilegeException e) {
            // Logged in but lacking the privilege gives 403; no login gives 401, asking for
            // authentication.
            return refuse(e.isLoggedIn() ? 403 : 401, e);
        }
    }

    @Named
    @Provider
    public static class WebSudoRequiredMapper implements ExceptionMapper<WebSudoRequiredException> {
        @Override
        public Response toResponse(final WebSudoRequiredException e) {
            return refuse(401, e);
        }
    }
}
