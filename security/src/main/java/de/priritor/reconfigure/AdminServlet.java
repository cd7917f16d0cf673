/*
 * Serves a plugin's configuration front-end page. Each GET takes a page id from the last servlet
 * path segment and checks the privilege and WebSudo rules that ConfigurationService gives for that
 * id. It then renders reconfigure-admin.vm with a context of meta tags describing the build,
 * plugin, application, user and XSRF token. Users who fail the privilege check are sent to login
 * when anonymous or without a username, and get a 403 page otherwise. Every failure path ends in
 * sendGeneralError, which renders reconfigure-generalError.vm with a status code, a message and,
 * when given, the stack trace.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.commons.license.PluginProperties;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.UserInformationProvider;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a named component so the constructor below gets its collaborators injected; no
 * per-request state is kept in fields, only these shared services.
 */
@Named
public class AdminServlet extends HttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(AdminServlet.class);

  private final UserManager userManager;
  private final LoginUriProvider loginUriProvider;
  private final TemplateRenderer renderer;
  private final XsrfTokenAccessor xsrfTokenAccessor;
  private final ConfigurationService<?> configurationService;
  private final ApplicationInformationProvider applicationInformationProvider;
  private final UserInformationProvider userInformationProvider;
  private final PrivilegeChecker privilegeChecker;
  private final PluginInformationProvider pluginInformationProvider;
  private final AnalyticsProvider analyticsProvider;

  /**
   * Parameters marked with ComponentImport are services imported from the host application, the
   * rest are components of this plugin; each is stored as given, with no null checks.
   */
  @Inject
  public AdminServlet(
      @ComponentImport UserManager userManager,
      @ComponentImport LoginUriProvider loginUriProvider,
      @ComponentImport TemplateRenderer renderer,
      @ComponentImport XsrfTokenAccessor xsrfTokenAccessor,
      ConfigurationService<?> configurationService,
      ApplicationInformationProvider applicationInformationProvider,
      UserInformationProvider userInformationProvider,
      PrivilegeChecker privilegeChecker,
      PluginInformationProvider pluginInformationProvider,
      AnalyticsProvider analyticsProvider) {
    this.userManager = userManager;
    this.loginUriProvider = loginUriProvider;
    this.renderer = renderer;
    this.xsrfTokenAccessor = xsrfTokenAccessor;
    this.configurationService = configurationService;
    this.applicationInformationProvider = applicationInformationProvider;
    this.userInformationProvider = userInformationProvider;
    this.privilegeChecker = privilegeChecker;
    this.pluginInformationProvider = pluginInformationProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {

    logger.debug("Starting to serve reconfigure front-end");

    // Set before any branch so redirects, error pages and the rendered page all carry the same
    // no-cache header.
    response.addHeader("cache-control", Utils.CC_NO_CACHE_STRING);

    UserProfile userProfile = userManager.getRemoteUser(request);
    String servletPath = request.getServletPath();
    String uiPath = servletPath;

    logger.debug("getServletPath is {}", uiPath);

    // Dropping one trailing slash first keeps the next step from yielding an empty id, so
    // "/plugins/servlet/foo/" becomes "/plugins/servlet/foo".
    if (uiPath.endsWith("/")) {
      uiPath = uiPath.substring(0, uiPath.length() - 1);
    }

    // the uiPath is only the last segment of the servlet path
    uiPath = uiPath.substring(uiPath.lastIndexOf('/') + 1);

    // For example "/plugins/servlet/foo" gives "foo"; a path with no slash is kept whole, since
    // lastIndexOf returns -1 and substring then starts at 0.
    logger.debug("uiPath is {}", uiPath);

    // access control
    Predicate<UserProfile> requiredPrivilege =
        configurationService.getRequiredPrivilege(
            privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath);
    // The predicate is chosen per page id and read mode, so one servlet can guard several pages
    // with different rules; it is tested with a null profile for anonymous requests.
    logger.debug("requiredPrivilege for this page access is {}", requiredPrivilege);

    // Failing the predicate splits three ways: no profile, or a profile with a null or empty
    // username, means the user must log in; any other user gets a 403 page with no redirect.
    if (!requiredPrivilege.test(userProfile)) {
      logger.debug("requiredPrivilege not given");
      if (userProfile == null) {
        logger.debug("redirecting to login page because userProfile is null");
        try {
          redirectToLogin(request, response);
        } catch (IOException e) {
          logger.error("Error sending login page redirect for logged out user", e);
          sendGeneralError(
              response, 500, "Error sending login page redirect for logged out user", e);
        }
        // Returning here stops the page body from being written after the redirect or error page
        // has been sent.
        return;

      } else {
        String userName = userProfile.getUsername();
        if (userName == null || userName.isEmpty()) {
          logger.debug("redirecting to login page because userName is null");
          try {
            redirectToLogin(request, response);
          } catch (IOException e) {
            logger.error("Error sending login page redirect for user with username null", e);
            sendGeneralError(
                response, 500, "Error sending login page redirect for user with username null", e);
          }
          return;
        } else {
          logger.debug("Sending privilege error page");
          sendGeneralError(
              response, 403, "You do not have the required privileges to see this page");
          return;
        }
      }
    }

    logger.debug("Checking if Websudo is required");
    try {
      // The service decides from mode, request, user and page whether WebSudo is needed;
      // requireWebSudo gets that flag and the response, and signals a pending WebSudo step by
      // throwing WebSudoRequiredException.
      privilegeChecker.requireWebSudo(
          configurationService.isWebSudoRequired(
              PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath),
          request,
          response);
    } catch (WebSudoRequiredException e) {
      // The user has to authenticate via websudo first; nothing more to serve here.
      return;
    }

    logger.debug("Creating context");

    boolean isAdmin;

    // Anonymous users are never treated as admins; for others either admin level suffices, and the
    // result only picks the page decorator below.
    if (userProfile != null) {
      UserKey userKey = userProfile.getUserKey();
      isAdmin = userManager.isAdmin(userKey) || userManager.isSystemAdmin(userKey);
    } else {
      isAdmin = false;
    }

    response.setContentType("text/html;charset=utf-8");

    // Any mode other than prod, dev or watch, including a missing parameter, falls back to prod,
    // so the context only ever holds these three values.
    String runMode = request.getParameter("mode");
    if (runMode == null
        || !(runMode.equals("prod") || runMode.equals("dev") || runMode.equals("watch"))) {
      runMode = "prod";
    }
    logger.debug("runMode is {}", runMode);

    Optional<String> frontendDefinition = configurationService.getFrontendDefinition(uiPath);

    // An id with no front-end definition gets a 404 here, only after the access and WebSudo checks
    // have already passed.
    if (!frontendDefinition.isPresent()) {
      sendGeneralError(response, 404, "Not Found");
      return;
    }

    Map<String, Object> gitInfo = new HashMap<>();
    gitInfo.put("branch", ReconfigureProperties.get("gitBranch"));
    gitInfo.put("buildUserName", ReconfigureProperties.get("gitBuildUserName"));
    gitInfo.put("commitId", ReconfigureProperties.get("gitCommitId"));
    gitInfo.put("dirty", ReconfigureProperties.get("gitDirty"));

    Map<String, Object> ctx = new HashMap<>();
    Map<String, String> metaTags = new HashMap<>();

    PluginInformation pluginInformation =
        pluginInformationProvider.getPluginInformation(request);
    String reconfigureBuildTimestamp = ReconfigureProperties.get("reconfigureBuildTimestamp");

    metaTags.put("decorator", isAdmin ? "atl.admin" : "atl.general");
    metaTags.put("reconfigureFrontendDefinition", frontendDefinition.get());
    metaTags.put("reconfigureVersion", ReconfigureProperties.get("reconfigureVersion"));
    metaTags.put("reconfigureBuildTimestamp", reconfigureBuildTimestamp);
    // Optional.hashCode equals the hash of the contained definition string, so this value changes
    // whenever the definition text changes.
    metaTags.put("frontendDefinitionHashCode", Integer.toString(frontendDefinition.hashCode()));
    metaTags.put("reconfigureGitInfo", Utils.toJson(gitInfo));
    metaTags.put("appBuildTimestamp", PluginProperties.get("buildTimestamp"));
    metaTags.put("pluginInformation", Utils.toJson(pluginInformation));
    metaTags.put(
        "applicationInformation",
        Utils.toJson(applicationInformationProvider.getApplicationInformation(servletPath)));
    metaTags.put(
        "mutableApplicationInformation",
        Utils.toJson(applicationInformationProvider.getMutableApplicationInformation()));
    metaTags.put(
        "userInformation", Utils.toJson(userInformationProvider.getUserInformation(userProfile)));
    metaTags.put("pluginFamily", configurationService.getPluginFamily());
    metaTags.put("instanceFingerprint", analyticsProvider.getInstanceFingerprint());
    metaTags.put("appInstanceFingerprint", analyticsProvider.getAppInstanceFingerprint());
    // The true flag asks for a token to be created when the request has none yet, which may touch
    // the response before the body is written.
    metaTags.put("xsrfToken", xsrfTokenAccessor.getXsrfToken(request, response, true));

    // Called after every default tag is set, so the service sees the full map and can add, replace
    // or remove entries for this user and page before it goes into the context.
    configurationService.modifyMetaTags(userProfile, uiPath, metaTags);

    ctx.put("metaTags", metaTags);
    // The build timestamp is placed both inside metaTags and directly in the context, alongside
    // the plugin key and run mode.
    ctx.put("reconfigureBuildTimestamp", reconfigureBuildTimestamp);

    ctx.put("pluginKey", pluginInformation.getPluginKey());

    ctx.put("runMode", runMode);

    logger.trace("Admin page context is {}", ctx);

    logger.debug("rendering reconfigure front-end");

    try {
      // Rendering failures fall back to the general error page with status 500 and the stack trace
      // of the failure.
      renderer.render("reconfigure-admin.vm", ctx, response.getWriter());
    } catch (IOException | RenderingException e) {
      logger.error("Error rendering admin page", e);
      sendGeneralError(response, 500, "Error rendering admin page", e);
    }
  }

  private void redirectToLogin(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // The login URI is built around the full original URL from getUri, so the login page is given
    // this same page as its return address.
    String loginPageUrl = loginUriProvider.getLoginUri(getUri(request)).toASCIIString();
    logger.trace("sending login page redirect to {}", loginPageUrl);
    response.sendRedirect(loginPageUrl);
  }

  private void sendGeneralError(
      HttpServletResponse response, int statusCode, String statusMessage) {
    // Overload for errors without a cause; passing null leaves the stack trace out of the error
    // page context.
    sendGeneralError(response, statusCode, statusMessage, null);
  }

  private void sendGeneralError(
      HttpServletResponse response, int statusCode, String statusMessage, Throwable throwable) {
    // The status is set before the writer is used; if the error page itself fails to render, the
    // failure is only logged and the status stays as set.
    response.setContentType("text/html;charset=utf-8");
    response.setStatus(statusCode);
    Map<String, Object> ctx = new HashMap<>();
    ctx.put("message", statusMessage);
    if (throwable != null) {
      ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
      logger.debug(
          "sending error page with status code {}, message {} and throwable {}",
          statusCode,
          statusMessage,
          throwable.getMessage());
    } else {
      logger.debug("sending error page with status code {}, message {}", statusCode, statusMessage);
    }
    logger.trace("error page context is {}", ctx);
    try {
      renderer.render("reconfigure-generalError.vm", ctx, response.getWriter());
    } catch (IOException e) {
      logger.error("Could not render error page", e);
    }
  }

  private URI getUri(HttpServletRequest request) {
    // getRequestURL holds scheme, host, port and path but no query string, so the query is
    // appended to rebuild the address as requested, e.g. ".../foo" with "mode=dev" becomes
    // ".../foo?mode=dev"; URI.create throws IllegalArgumentException if the result is not a valid
    // URI.
    StringBuffer builder = request.getRequestURL();
    if (request.getQueryString() != null) {
      builder.append("?");
      builder.append(request.getQueryString());
    }
    return URI.create(builder.toString());
  }
}
