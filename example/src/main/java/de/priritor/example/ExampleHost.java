package de.priritor.example;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import de.priritor.commons.cert.impl.CertUtilImpl;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import javax.ws.rs.Path;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The host's part: creates the host stand-ins and the app's components as the host's spring scanner would, and
 * serves the app's REST resources from an embedded Jetty.
 * <p>
 * Arguments: {@code [--product jira|confluence] [--port 2990]}
 */
public class ExampleHost {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleHost.class);

    public static void main(final String[] args) throws Exception {
        final String product = option(args, "--product", "jira");
        final int port = Integer.parseInt(option(args, "--port", "2990"));
        final AnnotationConfigApplicationContext context = createContext(product);
        final Server server = startServer(context, port);
        LOGGER.info("Example host ({}) listening on http://localhost:{}/", product, port);
        server.join();
    }

    public static AnnotationConfigApplicationContext createContext(final String product) {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        registerHostStandIns(context);
        final ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, true);
        scanner.addIncludeFilter(new AnnotationTypeFilter("confluence".equals(product) ? ConfluenceComponent.class : JiraComponent.class));
        scanner.scan("de.priritor");
        context.registerBean(CertUtilImpl.class); // the plugin's component that carries no annotation
        context.refresh();
        context.registerShutdownHook();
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
        resourceConfig.getSingletons().addAll(new HashSet<>(context.getBeansWithAnnotation(Path.class).values()));
        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        if (!resourceConfig.getSingletons().isEmpty()) {
            handler.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/rest/*");
        }
        final Server server = new Server(port);
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static void registerHostStandIns(final AnnotationConfigApplicationContext context) {
        context.registerBean(PluginSettingsFactory.class);
        context.registerBean(PluginLicenseManager.class);
        context.registerBean(HostLicenseInformation.class);
    }

    private static String option(final String[] args, final String name, final String fallback) {
        final int index = Arrays.asList(args).indexOf(name);
        return index >= 0 && index + 1 < args.length ? args[index + 1] : fallback;
    }
}
