package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.crowd.embedded.api.PasswordCredential;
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
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.portal.PortalManager;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.Set;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Jira as the host: its stand-ins as beans, the app's components scanned as its spring scanner would, and an
 * active system administrator "admin" with Service Desk access.
 */
public class JiraTestHost {

    public final InMemoryCrowd crowd = new InMemoryCrowd();
    public final long directoryId = crowd.addInternalDirectory("Jira Internal Directory").getId();
    public final OsgiContainerManager osgiContainerManager = new OsgiContainerManager();
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    public final AtlasUserAdapter atlasUserAdapter;

    public JiraTestHost() throws Exception {
        final UserManager userManager = new UserManager(crowd);
        final ApplicationRoleManager roleManager = new ApplicationRoleManager(crowd,
                new ApplicationRole(ApplicationKey.valueOf("jira-software"), Set.of("jira-software-users"), 3),
                new ApplicationRole(ApplicationKey.valueOf("jira-servicedesk"), Set.of("jira-servicedesk-users")));
        final AvatarManager avatarManager = new AvatarManager();
        final ServiceDeskManager serviceDeskManager = new ServiceDeskManager();
        final OrganizationService organizationService = new OrganizationService();
        for (final Object bean : new Object[]{crowd, crowd.getCrowdDirectoryService(), new TransactionTemplate(), new EventPublisher(),
                new com.atlassian.sal.api.user.UserManager(crowd, "jira-administrators", "jira-system-administrators"),
                new ApplicationProperties("jira", "Jira", "8.20.1", "http://localhost:2990/jira"), osgiContainerManager,
                userManager, new UserKeyService(userManager), new UserPropertyManager(), new UserPropertyService(userManager),
                new UserUtil(crowd, userManager, "jira-administrators", "jira-system-administrators"), roleManager,
                avatarManager, new AvatarService(avatarManager), new LicenseCountService(crowd, roleManager),
                new ApplicationManager(false, new Application(ApplicationKey.valueOf("jira-servicedesk"), "4.20.2")),
                new IssueManager(), new ProjectManager(), serviceDeskManager, new PortalManager(), new ServiceDeskCommentService(),
                organizationService, new ServiceDeskPermissionService(serviceDeskManager, organizationService)}) {
            context.getBeanFactory().registerSingleton(bean.getClass().getName(), bean);
        }
        ComponentAccessor.initialise(type -> context.getBeanProvider(type).getIfAvailable());
        final ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(JiraComponent.class));
        scanner.scan("de.priritor.atlasuser", "de.priritor.atlascompat");
        context.refresh();
        atlasUserAdapter = context.getBean(AtlasUserAdapter.class);
        addUser("admin", true, "jira-system-administrators", "jira-servicedesk-users");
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
