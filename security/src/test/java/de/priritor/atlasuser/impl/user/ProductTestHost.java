/*
 * Builds a Spring context that stands in for a product host, so the app's components can be tested
 * against in-memory product services. The constructor creates one internal Crowd directory and
 * registers the shared services as singletons. A subclass then calls start once with its own beans
 * and the annotation that marks the app's components; start scans the app packages and refreshes
 * the context. After that, get resolves beans by type, addUser writes users straight into Crowd,
 * and user and read go through the AtlasUser adapter.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.lang.annotation.Annotation;
import java.util.Collection;

import javax.annotation.Nullable;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * A product as the host: the stand-ins of all products and the product's own as beans, and the app's components
 * scanned as the product's spring scanner would.
 */
public abstract class ProductTestHost {

    /**
     * Shared with tests so they can add users, groups and memberships directly, bypassing the
     * adapter.
     */
    public final InMemoryCrowd crowd = new InMemoryCrowd();
    public final long directoryId;
    /**
     * Public so tests can register or unregister OSGi services at runtime and see how components
     * react to them.
     */
    public final OsgiContainerManager osgiContainerManager = new OsgiContainerManager();
    /**
     * Empty until start runs; beans are registered into its factory before the single refresh.
     */
    protected final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    /**
     * Runs before any subclass bean exists, so these services are already in the factory when
     * start adds the product beans and scans.
     */
    protected ProductTestHost(final String directoryName) {
        directoryId = crowd.addInternalDirectory(directoryName).getId();
        register(crowd, crowd.getCrowdDirectoryService(), new TransactionTemplate(), new EventPublisher(), osgiContainerManager);
    }

    /**
     * The product beans must be registered before refresh so the scanned components can be wired
     * with them; a Spring GenericApplicationContext accepts only one refresh, so a second call
     * throws IllegalStateException.
     */
    protected void start(final Class<? extends Annotation> componentAnnotation, final Object... productBeans) {
        register(productBeans);
        final ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(componentAnnotation));
        scanner.scan("de.priritor.atlasuser", "de.priritor.atlascompat");
        context.refresh();
    }

    private void register(final Object... beans) {
        for (final Object bean : beans) {
            // Beans are keyed by their class name, so two beans of the same class collide and the
            // factory throws IllegalStateException on the second one.
            context.getBeanFactory().registerSingleton(bean.getClass().getName(), bean);
        }
    }

    /**
     * Valid only after start; it fails when no bean or more than one bean matches the type.
     */
    public <T> T get(final Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Creates any group that getGroup reports as missing before adding the membership; with no
     * groups given, only the user is added.
     */
    public void addUser(final String name, final boolean active, final String... groups) throws Exception {
        final UserTemplateWithAttributes user = new UserTemplateWithAttributes(name, directoryId);
        user.setActive(active);
        crowd.addUser(directoryId, user, PasswordCredential.NONE);
        for (final String group : groups) {
            if (crowd.getGroup(group) == null) {
                crowd.addGroup(directoryId, new GroupTemplate(group, directoryId));
            }
            crowd.addUserToGroup(directoryId, name, group);
        }
    }

    /** A user to write through the AtlasUser adapter: name, email and full name, found by its name. */
    public AtlasUserBuilder user(final String name) {
        return AtlasUser.builder().findBy("ATTR_NAME", name).in(directoryId)
                .with("ATTR_NAME", name).with("ATTR_EMAIL", name + "@example.com").with("ATTR_FULLNAME", name + " Example");
    }

    public AtlasUser read(final String name) {
        // Passing null asks for no extra keys beyond the adapter's defaults.
        return read(name, null);
    }

    public AtlasUser read(final String name, @Nullable final Collection<String> extraKeys) {
        // Looks the user up by username in the host's directory; Optional.get throws
        // NoSuchElementException if the adapter produced no user.
        return get(AtlasUserAdapter.class).readFirstUniqueUser(AtlasUserReference.byUsername(name, directoryId), extraKeys).getResultingUser().get();
    }
}
