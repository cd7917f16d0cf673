/*
 * Servlet filter that runs the ALB login service first on every request and turns its outcome into
 * a response. SUCCESS continues down the chain unless the service already committed a response.
 * Logout outcomes end the session through the service and redirect. The first Service Desk logout
 * step only flags the session. ERROR or FAILED either render a 403 page or continue
 * unauthenticated. The configuration is read fresh when an outcome needs it, and a load failure
 * leads to a fallback instead of an exception.
 */
package de.priritor.albauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the user in from the ALB headers before the host sees the request. A failed login goes on unauthenticated, or
 * ends with the configured error page. Logout ends at the configured target; a Service Desk logout is marked in the
 * session ({@link #DO_SD_LOGOUT}) and goes on to the Service Desk, and the next request is logged out.
 */
@Named
public class AlbAuthenticationFilter implements Filter {

    /**
     * Session attribute that the filter sets to Boolean.TRUE when the outcome is SD_LOGOUT_STEP_1.
     */
    public static final String DO_SD_LOGOUT = "de.priritor.albauth.doSdLogout";

    private static final Logger logger = LoggerFactory.getLogger(AlbAuthenticationFilter.class);

    private final AlbAuthenticationService albAuthenticationService;
    private final TemplateRenderer templateRenderer;

    @Inject
    public AlbAuthenticationFilter(final AlbAuthenticationService albAuthenticationService,
                                   @ComponentImport final TemplateRenderer templateRenderer) {
        this.albAuthenticationService = albAuthenticationService;
        this.templateRenderer = templateRenderer;
    }

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Every request passes through the service, including those later handed straight to the
        // chain. Only the wrapped AuthenticationResult is used here.
        final AuthenticationResult result = albAuthenticationService.injectAuthentication(request, response).getAuthenticationResult();
        logger.debug("{}: {} {}", request.getRequestURI(), result.getOutcome(), result.getMessage());

        switch (result.getOutcome()) {
            case SUCCESS:
                // A committed response means the service has already answered the client, so
                // passing the request on would write over that answer.
                if (result.isResponseCommitted()) {
                    return;
                }
                break;
            case LOGOUT:
            case SD_LOGOUT_STEP_2:
                // If the configuration cannot be loaded, the redirect goes to "/", so the logout
                // still completes.
                final AlbAuthenticationConfiguration config = loadConfiguration();
                albAuthenticationService.logout(request, response);
                response.sendRedirect(config == null ? "/" : config.getRedirectTargetOnLogout());
                return;
            case SD_LOGOUT_STEP_1:
                // getSession() creates a session when none exists, so the flag is always stored.
                // The request itself still continues down the chain.
                request.getSession().setAttribute(DO_SD_LOGOUT, Boolean.TRUE);
                break;
            case ERROR:
            case FAILED:
                final AlbAuthenticationConfiguration errorConfig = loadConfiguration();
                // Without a loadable configuration, or with the error page switched off, the
                // failed request continues unauthenticated.
                if (errorConfig != null && errorConfig.isShowErrorPage()) {
                    sendErrorPage(response, errorConfig.getErrorPageTemplate(), result.getMessage());
                    return;
                }
                break;
            default:
                break;
        }
        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }

    @Nullable
    private AlbAuthenticationConfiguration loadConfiguration() {
        try {
            return albAuthenticationService.getConfiguration();
        } catch (final ConfigurationLoadFailedException e) {
            logger.warn("Loading configuration failed {}", e.getMessage());
            return null;
        }
    }

    /**
     * Renders the template with the single model key "message". If rendering fails, it falls back
     * to the container's 403 error with the same message. Status and content type are set before
     * getWriter() so that the UTF-8 charset applies to the writer.
     */
    private void sendErrorPage(final HttpServletResponse response, final String template, final String message) throws IOException {
        final String page;
        try {
            page = templateRenderer.renderFragment(template, Collections.singletonMap("message", message));
        } catch (final RenderingException e) {
            logger.error("The error page template cannot be rendered", e);
            response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
            return;
        }
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page);
    }
}
