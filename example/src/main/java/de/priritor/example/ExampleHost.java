/*
 * Starts the app's components inside a Spring context that holds host objects for Jira or
 * Confluence, then serves them from an embedded Jetty server. createContext registers the host
 * objects and an ActiveObjects built from the descriptor's entity modules. It then scans
 * de.priritor for the chosen product's component annotation and for JAX-RS @Provider, refreshes
 * the context, and publishes PluginEnabledEvent. startServer reads the same atlassian-plugin.xml
 * to mount Jersey for each rest module, the declared servlets and filters, and one login servlet
 * on the product's login and logout paths. It looks up beans, so it must run after createContext.
 */
package de.priritor.example;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.portal.PortalManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import de.priritor.commons.cert.impl.CertUtilImpl;
import net.java.ao.RawEntity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part: creates the host stand-ins and the app's components as the host's spring scanner would, and
 * serves the app's REST resources and the host's login from an embedded Jetty.
 * <p>
 * Arguments: {@code [--product jira|confluence] [--port 2990]}
 */
public class ExampleHost {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleHost.class);

    public static void main(final String[] args) throws Exception {
        final String product = option(args, "--product", "jira");
        final int port = Integer.parseInt(option(args, "--port", "2990"));
        final AnnotationConfigApplicationContext context = createContext(product, "http://localhost:" + port,
            "jdbc:hsqldb:file:data/ao/db");
        final Server server = startServer(context, port);
        LOGGER.info("Example host ({}) listening on http://localhost:{}/", product, port);
        server.join();
    }

    /**
     * The order matters. Host beans and ActiveObjects are registered before the scan so that
     * scanned components can be autowired with them. ComponentAccessor is initialised before
     * refresh so that components which look beans up statically while being built already find
     * them. Any product other than "jira" is treated as Confluence. Callers such as tests pass
     * their own activeObjectsUrl, for example an in-memory database.
     */
    public static AnnotationConfigApplicationContext createContext(final String product, final String baseUrl,
                                                                   final String activeObjectsUrl) {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        registerHostStandIns(context, product, baseUrl);
        context.registerBean(ActiveObjects.class, () -> createActiveObjects(activeObjectsUrl));
        // Passing true keeps Spring's default filters, so @Component classes and their stereotypes
        // are found as well as the ones matched by the filters added below.
        final ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, true);
        // Only the chosen product's annotation is added, so a component marked only for the other
        // product does not enter the context.
        scanner.addIncludeFilter(new AnnotationTypeFilter(JIRA.equals(product) ? JiraComponent.class : ConfluenceComponent.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        scanner.scan("de.priritor");
        context.registerBean(CertUtilImpl.class); // the plugin's component that carries no annotation
        // getIfAvailable makes a type with no bean yield null instead of throwing.
        ComponentAccessor.initialise(type -> context.getBeanProvider(type).getIfAvailable());
        // After refresh, every non-lazy singleton, host object and app component alike, exists and
        // is wired.
        context.refresh();
        context.registerShutdownHook();
        // Published only after refresh, so every component exists when it goes out. The plugin key
        // is read from the descriptor's root element, so this needs atlassian-plugin.xml on the
        // classpath.
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(() -> DESCRIPTOR.getDocumentElement().getAttribute("key")));
        // Logs only beans whose runtime class lies under de.priritor, which leaves out the host
        // objects from com.atlassian.
        for (final String name : context.getBeanDefinitionNames()) {
            final Object bean = context.getBean(name);
            if (bean.getClass().getName().startsWith("de.priritor.")) {
                LOGGER.info("Created component {} ({})", name, bean.getClass().getName());
            }
        }
        return context;
    }

    public static Server startServer(final AnnotationConfigApplicationContext context, final int port) throws Exception {
        final DefaultResourceConfig resourceConfig = new DefaultResourceConfig();
        resourceConfig.getSingletons().addAll(context.getBeansWithAnnotation(Path.class).values());
        resourceConfig.getSingletons().addAll(context.getBeansWithAnnotation(Provider.class).values());
        // SESSIONS enables the HTTP session that LoginServlet stores the user in and that logout
        // invalidates.
        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        for (final Element rest : modules("rest")) {
            handler.addServlet(new ServletHolder(new ServletContainer(resourceConfig)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        // A servlet is mounted under /plugins/servlet plus its url-pattern, so /foo becomes
        // /plugins/servlet/foo. Filters keep their pattern as written and run only on REQUEST
        // dispatches, not on forwards or includes.
        for (final Element servlet : modules("servlet")) {
            handler.addServlet(new ServletHolder((Servlet) component(context, servlet.getAttribute("class"))),
                "/plugins/servlet" + urlPattern(servlet));
        }
        for (final Element filter : modules("servlet-filter")) {
            handler.addFilter(new FilterHolder((Filter) component(context, filter.getAttribute("class"))),
                urlPattern(filter), EnumSet.of(DispatcherType.REQUEST));
        }
        final ApplicationProperties applicationProperties = context.getBean(ApplicationProperties.class);
        // LoginManager is registered only for Confluence, so on Jira the servlet gets null and
        // records logins through a user attribute instead.
        final ServletHolder login = new ServletHolder(new LoginServlet(context.getBean(InMemoryCrowd.class), applicationProperties.getBaseUrl(),
            context.getBeanProvider(LoginManager.class).getIfAvailable()));
        // The platform id comes from the ApplicationProperties bean ("jira" or "conf") and selects
        // which login and logout paths the product uses.
        final boolean jira = "jira".equals(applicationProperties.getPlatformId());
        for (final String path : jira ? new String[]{"/login", "/login.jsp", "/logout", "/secure/Logout!default.jspa"}
                                      : new String[]{"/login", "/login.action", "/logout.action"}) {
            // One holder, and so one servlet instance, serves every path in the list.
            handler.addServlet(login, path);
        }
        final Server server = new Server(port);
        server.setHandler(handler);
        // start returns once Jetty is listening; main then joins the server, and tests stop it
        // themselves.
        server.start();
        return server;
    }

    private static final String JIRA = "jira";

    /** The app's plugin descriptor, which declares its REST module, servlets, servlet filters and entities. */
    private static final Document DESCRIPTOR = readDescriptor();

    /**
     * Returns null when the resource is absent, and modules treats that as a descriptor with no
     * modules. A file that is present but cannot be parsed makes class initialisation fail with
     * IllegalStateException.
     */
    private static Document readDescriptor() {
        try (InputStream in = ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            return in == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot read atlassian-plugin.xml", e);
        }
    }

    /**
     * getElementsByTagName searches all descendants in document order, not only the root's
     * children. With no descriptor the result is an empty list, so no modules get mounted.
     */
    private static List<Element> modules(final String name) {
        final List<Element> modules = new ArrayList<>();
        final NodeList nodes = DESCRIPTOR == null ? null : DESCRIPTOR.getElementsByTagName(name);
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            modules.add((Element) nodes.item(i));
        }
        return modules;
    }

    /**
     * Uses the trimmed text of the module's first url-pattern element only.
     */
    private static String urlPattern(final Element module) {
        return module.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
    }

    /** The app's component of that class, or a new one with its dependencies injected, as the host's plugin system does. */
    private static Object component(final AnnotationConfigApplicationContext context, final String className) {
        try {
            final Class<?> type = Class.forName(className);
            final Object bean = context.getBeanProvider(type).getIfAvailable();
            // An existing component is reused, so a servlet or filter shares state with the REST
            // resources. Otherwise createBean builds and autowires a new instance that is not
            // registered in the context, so each call produces another one.
            return bean != null ? bean : context.getAutowireCapableBeanFactory().createBean(type);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's ActiveObjects, with the tables of the entities that the descriptor declares. */
    @SuppressWarnings("unchecked")
    private static ActiveObjects createActiveObjects(final String url) {
        final ActiveObjects activeObjects = new ActiveObjects(url);
        final List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (final Element entity : modules("entity")) {
            try {
                // Each entity element's text is a fully qualified class name. A name that does not
                // resolve stops the ActiveObjects bean, and with it the whole context, from being
                // created.
                entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // migrate is called once with every entity class, and only after all of them have
        // resolved.
        activeObjects.migrate(entities.toArray(new Class[0]));
        return activeObjects;
    }

    /**
     * Confluence has one administrators group, so systemAdminGroup equals adminGroup there and
     * createCrowd creates that group once. A bean registered with a supplier is the instance the
     * supplier returns; a bean registered by class alone is constructed by Spring.
     */
    private static void registerHostStandIns(final AnnotationConfigApplicationContext context, final String product,
                                             final String baseUrl) {
        final boolean jira = JIRA.equals(product);
        final String adminGroup = jira ? "jira-administrators" : "confluence-administrators";
        final String systemAdminGroup = jira ? "jira-system-administrators" : adminGroup;
        final InMemoryCrowd crowd = createCrowd(jira ? "Jira Internal Directory" : "Confluence Internal Directory",
            adminGroup, systemAdminGroup);
        context.registerBean(InMemoryCrowd.class, () -> crowd);
        context.registerBean("crowdDirectoryService", com.atlassian.crowd.embedded.api.CrowdDirectoryService.class,
            crowd::getCrowdDirectoryService);
        // UserManager gets the same crowd and group names as the directory seeded above, so
        // membership in these groups is what makes a user an administrator.
        context.registerBean(UserManager.class, () -> new UserManager(crowd, adminGroup, systemAdminGroup));
        context.registerBean(TransactionTemplate.class);
        context.registerBean(SchedulerService.class);
        context.registerBean(EventPublisher.class);
        context.registerBean(PluginSettingsFactory.class);
        context.registerBean(PluginLicenseManager.class);
        context.registerBean(HostLicenseInformation.class);
        context.registerBean(ApplicationProperties.class, () -> jira
            ? new ApplicationProperties("jira", "Jira", "9.12.0", baseUrl)
            : new ApplicationProperties("conf", "Confluence", "8.5.0", baseUrl));
        context.registerBean(OsgiContainerManager.class);
        context.registerBean(TemplateRenderer.class);
        context.registerBean(XsrfTokenAccessor.class);
        // The supplier runs during refresh and looks up ApplicationProperties then, so login links
        // carry the base URL passed in; "/login" is one of the paths LoginServlet serves.
        context.registerBean(LoginUriProvider.class, () -> new LoginUriProvider(context.getBean(ApplicationProperties.class), "/login"));
        if (jira) {
            registerJiraStandIns(context, crowd, adminGroup, systemAdminGroup);
        } else {
            registerConfluenceStandIns(context, crowd);
        }
    }

    /**
     * The use-Confluence permission goes to the group confluence-users. The same permission
     * manager instance is handed to UserChecker, so both see the same grants.
     */
    private static void registerConfluenceStandIns(final AnnotationConfigApplicationContext context, final InMemoryCrowd crowd) {
        final SpacePermissionManager spacePermissionManager = new SpacePermissionManager();
        spacePermissionManager.grantGlobalPermissionToGroup(SpacePermissionManager.USE_CONFLUENCE_PERMISSION, "confluence-users");
        context.registerBean(SpacePermissionManager.class, () -> spacePermissionManager);
        context.registerBean(UserChecker.class, () -> new UserChecker(crowd, spacePermissionManager, -1));
        context.registerBean(AttachmentManager.class);
        context.registerBean(UserAccessor.class);
        context.registerBean(UserDetailsManager.class);
        context.registerBean(PersonalInformationManager.class);
        context.registerBean(ContentPropertyManager.class);
        // Registered only on Confluence; its presence or absence is what tells LoginServlet how to
        // record a login.
        context.registerBean(LoginManager.class);
        context.registerBean(ConfluenceIndexer.class);
    }

    /**
     * Two applications are defined, software and service desk, each with an ApplicationRole naming
     * its groups. The software role includes adminGroup, so admin, whom createCrowd puts in that
     * group, holds the role. user is in no group at all.
     */
    private static void registerJiraStandIns(final AnnotationConfigApplicationContext context, final InMemoryCrowd crowd,
                                             final String adminGroup, final String systemAdminGroup) {
        final ApplicationKey software = ApplicationKey.valueOf("jira-software");
        final ApplicationKey serviceDesk = ApplicationKey.valueOf("jira-servicedesk");
        context.registerBean(ApplicationManager.class, () -> new ApplicationManager(false,
            new Application(software, "9.12.0"), new Application(serviceDesk, "5.12.0")));
        // The explicit name keeps this bean apart from the SAL UserManager bean, whose simple
        // class name is the same.
        context.registerBean("jiraUserManager", com.atlassian.jira.user.util.UserManager.class);
        context.registerBean(UserKeyService.class);
        context.registerBean(UserPropertyManager.class);
        context.registerBean(UserPropertyService.class);
        // The Jira UserManager is fetched from the context when the supplier runs, so it is the
        // registered bean rather than a second copy.
        context.registerBean(UserUtil.class, () -> new UserUtil(crowd,
            context.getBean(com.atlassian.jira.user.util.UserManager.class), adminGroup, systemAdminGroup));
        context.registerBean(ApplicationRoleManager.class, () -> new ApplicationRoleManager(crowd,
            new ApplicationRole(software, Set.of("jira-software-users", adminGroup), 100),
            new ApplicationRole(serviceDesk, Set.of("jira-servicedesk-users"), 10)));
        context.registerBean(LicenseCountService.class);
        context.registerBean(AvatarManager.class);
        context.registerBean(AvatarService.class);
        context.registerBean(ProjectManager.class);
        context.registerBean(IssueManager.class);
        context.registerBean(ServiceDeskManager.class);
        context.registerBean(PortalManager.class);
        context.registerBean(ServiceDeskCommentService.class);
        context.registerBean(OrganizationService.class);
        context.registerBean(ServiceDeskPermissionService.class);
    }

    /** The host's user store: its internal directory with an administrator {@code admin} and a user {@code user}. */
    private static InMemoryCrowd createCrowd(final String directoryName, final String adminGroup, final String systemAdminGroup) {
        final InMemoryCrowd crowd = new InMemoryCrowd();
        final Directory directory = crowd.addInternalDirectory(directoryName);
        try {
            for (final String name : Arrays.asList("admin", "user")) {
                final UserTemplateWithAttributes user = new UserTemplateWithAttributes(name, directory.getId());
                user.setActive(true);
                user.setDisplayName(name);
                user.setEmailAddress(name + "@example.com");
                crowd.addUserToDirectory(directory.getId(), user);
            }
            // The LinkedHashSet drops the duplicate when both names are equal, as on Confluence,
            // so the group is added only once; the administrators group stays first.
            for (final String group : new LinkedHashSet<>(Arrays.asList(adminGroup, systemAdminGroup))) {
                crowd.addGroup(directory.getId(), new GroupTemplate(group, directory.getId()));
                // Only admin joins the groups; user stays outside every group.
                crowd.addUserToGroup(directory.getId(), "admin", group);
            }
        } catch (final Exception e) {
            // Any failure while seeding becomes unchecked, so createContext fails instead of
            // starting with a partial directory.
            throw new IllegalStateException(e);
        }
        return crowd;
    }

    /**
     * The host's login page ({@code /login} and the product's login URL): {@code POST} with {@code os_username} and
     * {@code os_password} logs an active user of the host's directories in (the stand-in keeps no passwords, so any
     * non-empty password is taken); {@code os_destination}, a path or a URL below the base URL, is where it redirects
     * after. A login is recorded as the product records it: Crowd's {@code lastAuthenticated}, and Jira's
     * {@code login.lastLoginMillis} or Confluence's login manager. The product's logout URLs log out.
     */
    private static class LoginServlet extends HttpServlet {

        private final InMemoryCrowd crowd;
        private final String baseUrl;
        /**
         * Null on Jira; recordLogin uses it to choose where the login time goes.
         */
        private final LoginManager confluenceLoginManager;

        LoginServlet(final InMemoryCrowd crowd, final String baseUrl, final LoginManager confluenceLoginManager) {
            this.crowd = crowd;
            this.baseUrl = baseUrl;
            this.confluenceLoginManager = confluenceLoginManager;
        }

        /**
         * A servlet path containing "logout", in any letter case, ends the session and redirects
         * to the root. getSession creates a session first if none exists, so invalidate always has
         * one to end. Every other GET renders the form and carries os_destination in a hidden
         * field so the POST can redirect to it.
         */
        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            if (req.getServletPath().toLowerCase().contains("logout")) {
                req.getSession().invalidate();
                resp.sendRedirect("/");
                return;
            }
            resp.setContentType("text/html");
            // The destination is echoed inside a single-quoted attribute, which is why it goes
            // through escape.
            resp.getWriter().write("<form method='post'><input name='os_username'><input name='os_password' type='password'>"
                + "<input type='hidden' name='os_destination' value='" + escape(req.getParameter("os_destination"))
                + "'><button>Log in</button></form>");
        }

        /**
         * A null username, an unknown or inactive user, or a missing or empty password each
         * answers 401. Otherwise the username goes into the session under UserManager.SESSION_USER
         * before the login is recorded.
         */
        @Override
        protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            final String username = req.getParameter("os_username");
            final com.atlassian.crowd.embedded.api.User user = username == null ? null : crowd.getUser(username);
            final String password = req.getParameter("os_password");
            if (user == null || !user.isActive() || password == null || password.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
                return;
            }
            req.getSession().setAttribute(UserManager.SESSION_USER, user.getName());
            recordLogin(user);
            final String destination = req.getParameter("os_destination");
            if (destination != null && (destination.startsWith("/") || destination.startsWith(baseUrl + "/"))) {
                resp.sendRedirect(destination);
            } else {
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
        }

        /**
         * One timestamp in milliseconds is stored as a single-value set, because Crowd attributes
         * hold sets of strings. lastAuthenticated is always written. On Jira,
         * login.lastLoginMillis goes into the same store call; on Confluence, the login manager
         * records the login instead. A failed store is only logged, and the session login already
         * made stands.
         */
        private void recordLogin(final com.atlassian.crowd.embedded.api.User user) {
            final Set<String> now = Set.of(String.valueOf(System.currentTimeMillis()));
            final Map<String, Set<String>> attributes = new HashMap<>();
            attributes.put("lastAuthenticated", now);
            if (confluenceLoginManager == null) {
                attributes.put("login.lastLoginMillis", now);
            } else {
                confluenceLoginManager.onSuccessfulLoginAttempt(user.getName());
            }
            try {
                crowd.storeUserAttributes(user.getDirectoryId(), user.getName(), attributes);
            } catch (final CrowdException e) {
                LOGGER.warn("Could not record the login of {}", user.getName(), e);
            }
        }

        private static String escape(final String value) {
            // Null becomes an empty string. & is replaced first so that the entities added
            // afterwards are not escaped again: a'b&c becomes a&#39;b&amp;c.
            return value == null ? "" : value.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
        }
    }

    private static String option(final String[] args, final String name, final String fallback) {
        // Takes the argument after the first occurrence of the flag. A flag that is absent or
        // comes last yields the fallback, so {"--port"} alone gives "2990".
        final int index = Arrays.asList(args).indexOf(name);
        return index >= 0 && index + 1 < args.length ? args[index + 1] : fallback;
    }
}
