/*
 * Exercises the Jira user adapter against a new JiraTestHost for each test. Each test writes users
 * through AtlasUserAdapter with requests built by host.user(...).with(...).build(). It then reads
 * them back with host.read or checks host beans directly. The cases cover plain, hidden and entity
 * properties, input validation, service desk organisations, profile pictures, system administrator
 * lookup, and application access with licence seats. A with call given only a key, as in the
 * update of the first test, is followed by that attribute being absent on read, so it serves to
 * remove a value.
 */
package de.priritor.atlasuser.impl.user.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.ServiceDeskManager;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JiraApplicationAttributeAdapterTest {

    /**
     * Base64 data that the adapter accepts as a profile picture; the tests send it as an id, a
     * semicolon, then this data.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private JiraTestHost host;
    private AtlasUserAdapter adapter;

    /**
     * A new host for each test, so users, groups and beans never carry over between tests.
     */
    @BeforeEach
    void startHost() throws Exception {
        host = new JiraTestHost();
        adapter = host.get(AtlasUserAdapter.class);
    }

    @Test
    void createsAndUpdatesPropertiesAndEntityProperties() {
        // Uses three attribute families: JIRA.PROP., JIRA.HIDDEN. and JIRA.EPROP. In this case the
        // hidden one turns up in the user's property set under atlasuser.origin, as the assert
        // below shows.
        final AtlasUserResult created = adapter.create(host.user("alice").with("JIRA.PROP.locale", "de").with("JIRA.HIDDEN.origin", "sync")
                .with("JIRA.EPROP.settings", "{\"theme\":\"dark\"}").build());
        assertTrue(created.isSuccess(), created.toString());
        AtlasUser alice = host.read("alice");
        // For this new user, the user key read back equals the user name.
        assertEquals("alice", alice.get("ATTR_USER_KEY").get());
        assertEquals("de", alice.get("JIRA.PROP.locale").get());
        assertEquals("sync", alice.get("JIRA.HIDDEN.origin").get());
        assertEquals("{\"theme\":\"dark\"}", alice.get("JIRA.EPROP.settings").get());
        assertEquals("sync", host.get(UserPropertyManager.class).getPropertySet(host.get(UserManager.class).getUserByName("alice"))
                .getString("atlasuser.origin"));

        // The hidden and entity keys carry no value, and the asserts below find both gone, while
        // locale changes from de to en.
        final AtlasUserResult updated = adapter.update(host.user("alice").with("JIRA.PROP.locale", "en").with("JIRA.HIDDEN.origin")
                .with("JIRA.EPROP.settings").build());
        assertEquals(AtlasUserResult.Operation.UPDATED, updated.getOperation());
        alice = host.read("alice");
        assertEquals("en", alice.get("JIRA.PROP.locale").get());
        assertFalse(alice.containsKey("JIRA.HIDDEN.origin"));
        assertFalse(alice.containsKey("JIRA.EPROP.settings"));
    }

    @Test
    void refusesInvalidJsonEntityPropertiesAndLongNames() {
        // An entity property value must parse as JSON, and "{theme" does not.
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED,
                adapter.create(host.user("bob").with("JIRA.EPROP.settings", "{theme").build()).getErrorType());
        // A name of 61 characters fails validation as well.
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, adapter.create(host.user("b".repeat(61)).build()).getErrorType());
        // The failed create of bob left no user in the directory.
        assertNull(host.crowd.getUser("bob"));
    }

    @Test
    void assignsOrganisationsAndCreatesUnknownOnesWhenAsked() throws Exception {
        // Service desk setup: a project of type service_desk, a desk on it, and an issue whose id
        // later shows that carol became a customer.
        final Project desk = host.get(ProjectManager.class).createProject("HELP", "Help", "service_desk");
        host.get(ServiceDeskManager.class).createServiceDesk(desk);
        final Long issueId = host.get(IssueManager.class).createIssue(desk).getId();
        final JiraServiceDeskApi serviceDeskApi = host.get(AtlasCompatApiFactory.class).getJiraServiceDeskApi().get();

        // Without the create flag, the unknown organisation Acme is not made. The create still
        // succeeds but reports the message below.
        final AtlasUserResult unknown = adapter.create(host.user("carol").with("JIRA.ATTR_ORGANIZATIONS", "Acme").build());
        assertTrue(unknown.isSuccess());
        assertTrue(unknown.getMessages().get().contains("No admin user found with permission for organization assignment."));
        assertFalse(serviceDeskApi.isOrganizationPresent("Acme", "admin"));

        // With JIRA.ATTR_ORGANIZATIONS_CREATE set to true, the update creates Acme, and carol ends
        // up a customer of the desk's issue.
        adapter.update(host.user("carol").with("JIRA.ATTR_ORGANIZATIONS", "Acme").with("JIRA.ATTR_ORGANIZATIONS_CREATE", "true").build());
        assertTrue(serviceDeskApi.isOrganizationPresent("Acme", "admin"));
        assertTrue(serviceDeskApi.isCustomer("carol", issueId));
    }

    @Test
    void setsReplacesAndRemovesTheProfilePicture() {
        // The part before the semicolon becomes the filename suffix: h1 gives atlas-user-h1.
        adapter.create(host.user("dave").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + PNG).build());
        assertEquals("atlas-user-h1", host.read("dave").get("ATTR_PROFILE_PICTURE_FILENAME").get());

        assertEquals(AtlasUserResult.Operation.UPDATED,
                adapter.update(host.user("dave").with("ATTR_PROFILE_PICTURE_DATA", "h2;" + PNG).build()).getOperation());
        assertEquals("atlas-user-h2", host.read("dave").get("ATTR_PROFILE_PICTURE_FILENAME").get());
        // Replacing the picture leaves one custom avatar for dave, not two.
        assertEquals(1, host.get(AvatarManager.class).getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, "dave").size());

        // This data is refused with OPERATION_FAILED, and the h2 picture stays in place.
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED,
                adapter.update(host.user("dave").with("ATTR_PROFILE_PICTURE_DATA", "h3;bm8gaW1hZ2U=").build()).getErrorType());
        assertEquals("atlas-user-h2", host.read("dave").get("ATTR_PROFILE_PICTURE_FILENAME").get());

        // An empty value removes the picture: the filename falls back to Avatar-default.svg, and
        // no custom avatar is left.
        adapter.update(host.user("dave").with("ATTR_PROFILE_PICTURE_DATA", "").build());
        assertEquals("Avatar-default.svg", host.read("dave").get("ATTR_PROFILE_PICTURE_FILENAME").get());
        assertTrue(host.get(AvatarManager.class).getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, "dave").isEmpty());
    }

    @Test
    void findsTheFirstActiveSystemAdministrator() throws Exception {
        final JiraUtil jiraUtil = host.get(JiraUtil.class);
        // aaron is added inactive to the system administrator group, and the lookup still returns
        // admin.
        host.addUser("aaron", false, "jira-system-administrators");
        assertEquals("admin", jiraUtil.findSystemAdmin().get().getUsername());

        // With admin out of the group, only the inactive aaron is left, and nothing is found.
        host.crowd.removeUserFromGroup(host.directoryId, "admin", "jira-system-administrators");
        assertFalse(jiraUtil.findSystemAdmin().isPresent());
    }

    @Test
    void tellsApplicationAccessAndRemainingSeats() throws Exception {
        // erin is active and frank inactive in jira-software-users. The software role has 3 seats
        // and 2 are reported free, so 3 - 1: only erin is counted.
        host.addUser("erin", true, "jira-software-users");
        host.addUser("frank", false, "jira-software-users");

        assertEquals(Set.of("jira-software", "jira-servicedesk"), adapter.getAvailableApplicationKeys());
        assertEquals(Set.of("jira-software-users"), adapter.getGroupsForApplicationAccess("jira-software"));
        // ANY_APPLICATION gives the union of the groups of both roles.
        assertEquals(Set.of("jira-software-users", "jira-servicedesk-users"), adapter.getGroupsForApplicationAccess("ANY_APPLICATION"));
        assertEquals(2, adapter.getAvailableJiraSoftwareUserLicenses());
        // -1 for the service desk role, which the host builds without a seat count, and 0 for Jira
        // Core, which has no role in the host.
        assertEquals(-1, adapter.getAvailableJSMUserLicenses());
        assertEquals(0, adapter.getAvailableJiraCoreUserLicenses());
    }
}
