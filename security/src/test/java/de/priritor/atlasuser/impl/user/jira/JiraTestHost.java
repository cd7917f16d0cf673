/*
 * Builds a Jira host for tests around the shared crowd object. It makes a user manager, an
 * application role manager with a software role of 3 seats and a service desk role, and avatar,
 * service desk and organisation services, and passes all of them to start with the JiraComponent
 * annotation. userManager, roleManager, avatarManager, serviceDeskManager and organizationService
 * are each made once and handed to more than one service, so those services share their state.
 * ComponentAccessor is pointed at the Spring context before start, and admin is added last.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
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
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.portal.PortalManager;

import de.priritor.atlasuser.impl.user.ProductTestHost;

import java.util.Set;

/**
 * Jira as the host: its stand-ins as beans, the app's components scanned as its spring scanner would, and an
 * active system administrator "admin" with Service Desk access.
 */
public class JiraTestHost extends ProductTestHost {

    public JiraTestHost() throws Exception {
        super("Jira Internal Directory");
        // This one instance is shared by the key service, the property service, UserUtil and the
        // bean list.
        final UserManager userManager = new UserManager(crowd);
        // Software role: jira-software-users with 3 seats. Service desk role:
        // jira-servicedesk-users, with no seat count given.
        final ApplicationRoleManager roleManager = new ApplicationRoleManager(crowd,
                new ApplicationRole(ApplicationKey.valueOf("jira-software"), Set.of("jira-software-users"), 3),
                new ApplicationRole(ApplicationKey.valueOf("jira-servicedesk"), Set.of("jira-servicedesk-users")));
        final AvatarManager avatarManager = new AvatarManager();
        final ServiceDeskManager serviceDeskManager = new ServiceDeskManager();
        final OrganizationService organizationService = new OrganizationService();
        // Static lookups through ComponentAccessor resolve to beans of the context, or null when
        // no bean of that type is available. This is set before start, so any lookup during start
        // already goes to the context.
        ComponentAccessor.initialise(type -> context.getBeanProvider(type).getIfAvailable());
        // The SAL user manager gets jira-administrators and jira-system-administrators, and
        // UserUtil below gets the same two groups.
        start(JiraComponent.class, new com.atlassian.sal.api.user.UserManager(crowd, "jira-administrators", "jira-system-administrators"),
                new ApplicationProperties("jira", "Jira", "8.20.1", "http://localhost:2990/jira"),
                userManager, new UserKeyService(userManager), new UserPropertyManager(), new UserPropertyService(userManager),
                new UserUtil(crowd, userManager, "jira-administrators", "jira-system-administrators"), roleManager,
                avatarManager, new AvatarService(avatarManager), new LicenseCountService(crowd, roleManager),
                new ApplicationManager(false, new Application(ApplicationKey.valueOf("jira-servicedesk"), "4.20.2")),
                new IssueManager(), new ProjectManager(), serviceDeskManager, new PortalManager(), new ServiceDeskCommentService(),
                organizationService, new ServiceDeskPermissionService(serviceDeskManager, organizationService));
        // admin is active, in the system administrator group, and also in jira-servicedesk-users,
        // the service desk role's group.
        addUser("admin", true, "jira-system-administrators", "jira-servicedesk-users");
    }
}
