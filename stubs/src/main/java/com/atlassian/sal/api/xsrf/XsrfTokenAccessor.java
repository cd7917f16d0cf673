// Stand-in for SAL's XSRF token accessor: one random token per host session.
package com.atlassian.sal.api.xsrf;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class XsrfTokenAccessor {

    public static final String SESSION_TOKEN = "atlassian.xsrf.token";

    /**
     * This stub ignores the response and keeps the token in the session; SAL sets a cookie.
     */
    public String getXsrfToken(final HttpServletRequest request, final HttpServletResponse response, final boolean create) {
        final HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        Object token = session.getAttribute(SESSION_TOKEN);
        if (token == null && create) {
            token = UUID.randomUUID().toString();
            session.setAttribute(SESSION_TOKEN, token);
        }
        return (String) token;
    }
}
