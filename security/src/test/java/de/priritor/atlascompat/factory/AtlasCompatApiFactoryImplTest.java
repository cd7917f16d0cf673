/*
 * Checks that AtlasCompatApiFactoryImpl picks the Jira platform and Service Desk API
 * implementations from the host's platform id, version and installed applications, and that the
 * chosen APIs answer correctly against an in-memory Crowd and stub Jira managers. startHost fills
 * a class-to-component map and hands its getter to ComponentAccessor, so every component the
 * factory looks up comes from that map. host() puts an ApplicationManager into the same map before
 * building each factory, and tests remove entries to make a component absent. Users and groups
 * live in the InMemoryCrowd, and billable-user counting reads them through the application roles.
 */
package de.priritor.atlascompat.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.portal.PortalManager;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;
import de.priritor.atlascompat.jira73.JiraServiceDesk33Api;
import de.priritor.atlascompat.jira8.JiraPlatform8Api;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtlasCompatApiFactoryImplTest {

    /**
     * Service Desk at a 4.x version, reused by every test that expects JiraServiceDesk4Api.
     */
    private static final Application SERVICE_DESK_4 = new Application(ApplicationKey.valueOf("jira-servicedesk"), "4.20.2");

    private final InMemoryCrowd crowd = new InMemoryCrowd();
    /**
     * Live lookup table behind ComponentAccessor; entries put or removed after startHost change
     * what later factories see.
     */
    private final Map<Class<?>, Object> components = new HashMap<>();
    private final ProjectManager projectManager = new ProjectManager();
    private final IssueManager issueManager = new IssueManager();
    private final ServiceDeskManager serviceDeskManager = new ServiceDeskManager();
    private final PortalManager portalManager = new PortalManager();
    private final ServiceDeskCommentService commentService = new ServiceDeskCommentService();
    private final OrganizationService organizationService = new OrganizationService();
    /**
     * Id of the internal directory, set at the start of startHost; user() needs it, so it must be
     * assigned before any user is added.
     */
    private long directoryId;

    @BeforeEach
    void startHost() throws Exception {
        directoryId = crowd.addInternalDirectory("Jira Internal Directory").getId();
        // Fixture: admin is active with Service Desk access, alice is active with Software access,
        // bob has Software access but is inactive, and carol is active in no group.
        user("admin", true, "jira-administrators", "jira-servicedesk-users");
        user("alice", true, "jira-software-users");
        user("bob", false, "jira-software-users");
        user("carol", true);
        // Each role names the groups whose members hold that application, which is what the
        // license count reads.
        final ApplicationRoleManager roleManager = new ApplicationRoleManager(crowd,
                new ApplicationRole(ApplicationKey.valueOf("jira-software"), Set.of("jira-software-users")),
                new ApplicationRole(ApplicationKey.valueOf("jira-servicedesk"), Set.of("jira-servicedesk-users")));
        components.put(UserManager.class, new UserManager(crowd));
        components.put(LicenseCountService.class, new LicenseCountService(crowd, roleManager));
        components.put(IssueManager.class, issueManager);
        components.put(ProjectManager.class, projectManager);
        components.put(ServiceDeskManager.class, serviceDeskManager);
        components.put(PortalManager.class, portalManager);
        components.put(ServiceDeskCommentService.class, commentService);
        components.put(OrganizationService.class, organizationService);
        components.put(ServiceDeskPermissionService.class, new ServiceDeskPermissionService(serviceDeskManager, organizationService));
        // The method reference reads the map on every lookup, so later put and remove calls take
        // effect without re-initialising.
        ComponentAccessor.initialise(components::get);
    }

    /**
     * Adds a user with the given active flag to the internal directory and puts it into each named
     * group.
     */
    private void user(final String name, final boolean active, final String... groups) throws Exception {
        final UserTemplateWithAttributes user = new UserTemplateWithAttributes(name, directoryId);
        user.setActive(active);
        crowd.addUser(directoryId, user, PasswordCredential.NONE);
        for (final String group : groups) {
            // Several users share a group, so a group is created only the first time it is named.
            if (crowd.getGroup(group) == null) {
                crowd.addGroup(directoryId, new GroupTemplate(group, directoryId));
            }
            crowd.addUserToGroup(directoryId, name, group);
        }
    }

    private AtlasCompatApiFactory host(final String platformId, final String version, final Application... applications) {
        // The ApplicationManager stub gets its flag set for every 7.x version string; the platform
        // id doubles as display name and the base URL is fixed.
        components.put(ApplicationManager.class, new ApplicationManager(version.startsWith("7."), applications));
        return new AtlasCompatApiFactoryImpl(new ApplicationProperties(platformId, platformId, version, "http://localhost:2990"));
    }

    @Test
    void picksTheApisByProductAndVersion() {
        // Platform mapping: 7.3.8 gives the 7.3 API, while 8.20.1 and 10.3.0 give the 8 API; 7.2.0
        // is below the range, 11.0.0 above it, and a non-"jira" platform id gets nothing.
        assertInstanceOf(JiraPlatform73Api.class, host("jira", "7.3.8").getJiraPlatformApi().get());
        assertInstanceOf(JiraPlatform8Api.class, host("jira", "8.20.1").getJiraPlatformApi().get());
        assertInstanceOf(JiraPlatform8Api.class, host("jira", "10.3.0").getJiraPlatformApi().get());
        assertFalse(host("jira", "7.2.0").getJiraPlatformApi().isPresent());
        assertFalse(host("jira", "11.0.0").getJiraPlatformApi().isPresent());
        assertFalse(host("conf", "8.5.4").getJiraPlatformApi().isPresent());

        // Service Desk 3.5 on Jira 7.3 gives the 3.3 API, while Service Desk 4 on Jira 8 gives the
        // 4 API.
        assertInstanceOf(JiraServiceDesk33Api.class, host("jira", "7.3.8",
                new Application(ApplicationKey.valueOf("jira-servicedesk"), "3.5.0")).getJiraServiceDeskApi().get());
        assertInstanceOf(JiraServiceDesk4Api.class, host("jira", "8.20.1", SERVICE_DESK_4).getJiraServiceDeskApi().get());
        // Without a Service Desk application installed, no Service Desk API is offered even on a
        // supported Jira.
        assertFalse(host("jira", "8.20.1").getJiraServiceDeskApi().isPresent());

        // Once a component the API needs is missing from ComponentAccessor, the factory offers an
        // empty Optional instead of failing: OrganizationService for Service Desk, UserManager for
        // the platform.
        components.remove(OrganizationService.class);
        assertFalse(host("jira", "8.20.1", SERVICE_DESK_4).getJiraServiceDeskApi().isPresent());
        components.remove(UserManager.class);
        assertFalse(host("jira", "8.20.1").getJiraPlatformApi().isPresent());
    }

    @Test
    void platformApiAnswersVersionsUserKeysAndBillableUsers() throws Exception {
        final JiraPlatformApi api = host("jira", "7.13.0", SERVICE_DESK_4).getJiraPlatformApi().get();

        assertEquals("4.20.2", api.getApplicationVersion("jira-servicedesk").get());
        // A role exists for jira-software, but only Service Desk was passed as an installed
        // application, so the answer is false.
        assertFalse(api.isApplicationInstalled("jira-software"));
        // The lookup by "Alice" finds key "alice", so name lookup ignores case here.
        assertEquals("alice", api.getUserKeyByName("Alice").get());
        assertFalse(api.getUserKeyByName("nobody").isPresent());

        // Billable users: admin through jira-servicedesk-users and alice through
        // jira-software-users make 2; bob is inactive and carol has no role group.
        assertEquals(2, api.getTotalBillableUsers());
        crowd.addUserToGroup(directoryId, "carol", "jira-software-users");
        // The count is cached, so carol's new membership only shows after the flush, raising the
        // count to 3.
        api.flushBillableUsersCache();
        assertEquals(3, api.getTotalBillableUsers());
    }

    @Test
    void serviceDeskApiAssignsUsersToOrganisations() throws Exception {
        final Project desk = projectManager.createProject("HELP", "Help", "service_desk");
        final Project archived = projectManager.createProject("OLD", "Old", "service_desk");
        // The archived project also gets a service desk, so isCustomer can be checked for an
        // archived desk.
        archived.setArchived(true);
        serviceDeskManager.createServiceDesk(desk);
        serviceDeskManager.createServiceDesk(archived);
        final JiraServiceDeskApi api = host("jira", "8.20.1", SERVICE_DESK_4).getJiraServiceDeskApi().get();
        // Creates Org 0 to Org 24; presence is then checked for the last of them.
        for (int i = 0; i < 25; i++) {
            api.createOrganization("Org " + i, "admin");
        }

        assertTrue(api.isOrganizationPresent("Org 24", "admin"));
        assertFalse(api.isOrganizationPresent("Partners", "admin"));
        // With createIfMissing false, a missing organisation throws; with true, it is created and
        // the user is assigned.
        assertThrows(AtlasCompatApiException.class, () -> api.assignUserToOrganization("carol", "admin", "Partners", false));
        assertTrue(api.assignUserToOrganization("carol", "admin", "Partners", true));
        assertTrue(api.isOrganizationPresent("Partners", "admin"));
        // After joining Partners, carol is a customer on an issue of the active desk but not of
        // the archived one; alice, in no organisation, is not.
        assertTrue(api.isCustomer("carol", issueManager.createIssue(desk).getId()));
        assertFalse(api.isCustomer("carol", issueManager.createIssue(archived).getId()));
        assertFalse(api.isCustomer("alice", issueManager.createIssue(desk).getId()));

        // Creating an existing organisation name throws, as does acting as an unknown user.
        assertThrows(AtlasCompatApiException.class, () -> api.createOrganization("Partners", "admin"));
        assertThrows(AtlasCompatApiException.class, () -> api.assignUserToOrganization("carol", "nobody", "Partners", true));
    }

    @Test
    void serviceDeskApiNamesPortalsAndTellsPublicComments() throws Exception {
        // HELP's portal name matches its project name, while HR's differs; DEV is a software
        // project without a portal.
        portalManager.createPortal(projectManager.createProject("HELP", "Help", "service_desk"), "Help");
        portalManager.createPortal(projectManager.createProject("HR", "Human Resources", "service_desk"), "People");
        projectManager.createProject("DEV", "Development", "software");
        final JiraServiceDeskApi api = host("jira", "8.20.1", SERVICE_DESK_4).getJiraServiceDeskApi().get();

        // Only the names are compared, as a set: a name equal to the project name stands alone,
        // and a differing one gets the project name in parentheses.
        assertEquals(Set.of("Help", "People (Human Resources)"), Set.copyOf(api.getPortalIdsAndNames().values()));
        assertTrue(api.isPublicComment("alice", commentService.createComment(true)));
        assertFalse(api.isPublicComment("alice", commentService.createComment(false)));
        // An unknown user gets false even for a public comment.
        assertFalse(api.isPublicComment("nobody", commentService.createComment(true)));
    }
}
