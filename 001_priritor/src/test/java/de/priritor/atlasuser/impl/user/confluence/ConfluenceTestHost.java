package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Confluence as the host: its stand-ins as beans, the app's components scanned as its spring scanner would, an
 * active administrator "admin", the group "confluence-users" allowed to use Confluence and a licence for 3 users.
 */
public class ConfluenceTestHost {

    public final InMemoryCrowd crowd = new InMemoryCrowd();
    public final long directoryId = crowd.addInternalDirectory("Confluence Internal Directory").getId();
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    public final AtlasUserAdapter atlasUserAdapter;

    public ConfluenceTestHost() throws Exception {
        final AttachmentManager attachmentManager = new AttachmentManager();
        final SpacePermissionManager spacePermissionManager = new SpacePermissionManager();
        spacePermissionManager.grantGlobalPermissionToGroup(SpacePermissionManager.USE_CONFLUENCE_PERMISSION, "confluence-users");
        for (final Object bean : new Object[]{crowd, crowd.getCrowdDirectoryService(), new TransactionTemplate(), new EventPublisher(),
                new UserManager(crowd, "confluence-administrators", "confluence-administrators"),
                new ApplicationProperties("conf", "Confluence", "8.5.4", "http://localhost:1990/confluence"),
                new OsgiContainerManager(), attachmentManager, new UserAccessor(crowd, attachmentManager), new UserDetailsManager(),
                new PersonalInformationManager(), new ContentPropertyManager(), new LoginManager(), new ConfluenceIndexer(),
                spacePermissionManager, new UserChecker(crowd, spacePermissionManager, 3)}) {
            context.getBeanFactory().registerSingleton(bean.getClass().getName(), bean);
        }
        final ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(ConfluenceComponent.class));
        scanner.scan("de.priritor.atlasuser", "de.priritor.atlascompat");
        context.refresh();
        atlasUserAdapter = context.getBean(AtlasUserAdapter.class);
        addUser("admin", true, "confluence-administrators");
    }

    public <T> T get(final Class<T> type) {
        return context.getBean(type);
    }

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
}
