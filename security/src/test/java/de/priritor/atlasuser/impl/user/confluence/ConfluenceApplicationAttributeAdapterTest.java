/*
 * Runs the Confluence-specific adapter behaviour inside a Confluence test host: user details
 * (CONFLUENCE.UD.) and content properties (CONFLUENCE.CP.), indexing, last login, profile pictures
 * kept as attachments, name validation, and application access and licences. Each test starts a
 * fresh host and writes users through the AtlasUser adapter. Results are checked by reading the
 * user back or by querying the host's Confluence managers.
 */
package de.priritor.atlasuser.impl.user.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfluenceApplicationAttributeAdapterTest {

    /**
     * Payload placed after a "tag;" prefix to form profile picture data.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private ConfluenceTestHost host;
    private AtlasUserAdapter adapter;

    @BeforeEach
    void startHost() throws Exception {
        host = new ConfluenceTestHost();
        adapter = host.get(AtlasUserAdapter.class);
    }

    private PersonalInformation personalInformation(final String name) {
        // Creates the personal information record if it does not exist yet, so a check can create
        // it as a side effect.
        return host.get(PersonalInformationManager.class).getOrCreatePersonalInformation(host.get(UserAccessor.class).getUserByName(name));
    }

    @Test
    void createsAndUpdatesUserDetailsAndContentProperties() {
        final AtlasUserResult created = adapter.create(host.user("bob").with("CONFLUENCE.UD.position", "Engineer")
                .with("CONFLUENCE.CP.team", "Blue").build());
        assertTrue(created.isSuccess(), created.toString());
        // Content properties are returned only when requested as extra keys; a plain read leaves
        // them out.
        AtlasUser bob = host.read("bob", List.of("CONFLUENCE.CP.team"));
        assertEquals("bob", bob.get("ATTR_USER_KEY").get());
        assertEquals("Engineer", bob.get("CONFLUENCE.UD.position").get());
        assertEquals("Blue", bob.get("CONFLUENCE.CP.team").get());
        assertFalse(host.read("bob").containsKey("CONFLUENCE.CP.team"));
        // Creation must also index the user's personal information.
        assertTrue(host.get(ConfluenceIndexer.class).isIndexed(personalInformation("bob")));

        // The position is given with no value so it is removed; the 300-character team value is
        // stored cut to 254 characters.
        adapter.update(host.user("bob").with("CONFLUENCE.UD.position").with("CONFLUENCE.CP.team", "x".repeat(300)).build());
        bob = host.read("bob", List.of("CONFLUENCE.CP.team"));
        assertFalse(bob.containsKey("CONFLUENCE.UD.position"));
        assertEquals("x".repeat(254), bob.get("CONFLUENCE.CP.team").get());
    }

    @Test
    void readsTheLastLogin() {
        adapter.create(host.user("carl").build());
        // No last login is reported until the login manager records one.
        assertFalse(host.read("carl").containsKey("ATTR_CONFLUENCE_LAST_AUTHENTICATED"));

        final long before = System.currentTimeMillis();
        host.get(LoginManager.class).onSuccessfulLoginAttempt("carl");
        // The value is read as epoch milliseconds, so it must be no earlier than the time taken
        // just before the login.
        assertTrue(Long.parseLong(host.read("carl").get("ATTR_CONFLUENCE_LAST_AUTHENTICATED").get()) >= before);
    }

    @Test
    void keepsTheProfilePictureAsAnAttachment() {
        // The tag before the semicolon names the attachment: "h1;" gives "atlas-user-h1".
        adapter.create(host.user("dora").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + PNG).build());
        assertEquals("atlas-user-h1", host.read("dora").get("ATTR_PROFILE_PICTURE_FILENAME").get());

        adapter.update(host.user("dora").with("ATTR_PROFILE_PICTURE_DATA", "h2;" + PNG).build());
        assertEquals("atlas-user-h2", host.read("dora").get("ATTR_PROFILE_PICTURE_FILENAME").get());
        // Replacing the picture leaves only the newest attachment.
        assertEquals(List.of("atlas-user-h2"), attachmentNames("dora"));

        // Empty picture data restores default.svg and removes every attachment.
        adapter.update(host.user("dora").with("ATTR_PROFILE_PICTURE_DATA", "").build());
        assertEquals("default.svg", host.read("dora").get("ATTR_PROFILE_PICTURE_FILENAME").get());
        assertTrue(attachmentNames("dora").isEmpty());
    }

    @Test
    void failsToAssignTheProfilePictureWithoutAnAdministrator() throws Exception {
        // fay gets her picture while admin is still in confluence-administrators; after admin is
        // removed from that group, picture assignment fails.
        adapter.create(host.user("fay").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + PNG).build());
        host.crowd.removeUserFromGroup(host.directoryId, "admin", "confluence-administrators");
        final AtlasUserResult result = adapter.create(host.user("eve").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + PNG).build());
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, result.getErrorType());
        // eve is still created with the default picture, even though the result reports
        // OPERATION_FAILED.
        assertEquals("default.svg", host.read("eve").get("ATTR_PROFILE_PICTURE_FILENAME").get());

        adapter.update(host.user("fay").with("ATTR_PROFILE_PICTURE_DATA", "h2;" + PNG).build());
        // fay's update cannot replace the picture, so the earlier h1 file stays.
        assertEquals("atlas-user-h1", host.read("fay").get("ATTR_PROFILE_PICTURE_FILENAME").get());
    }

    private List<String> attachmentNames(final String name) {
        return host.get(AttachmentManager.class).getLatestVersionsOfAttachments(personalInformation(name)).stream()
                .map(Attachment::getFileName).collect(Collectors.toList());
    }

    @Test
    void refusesIllegalCharactersInNames() {
        // A plus sign in the name is rejected as a validation error, not as an operation failure.
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, adapter.create(host.user("ann+bob").build()).getErrorType());
    }

    @Test
    void tellsApplicationAccessAndRemainingUsers() throws Exception {
        // gina is active and hank inactive, both in confluence-users, and admin is given the
        // global use permission before the licence count is checked.
        host.addUser("gina", true, "confluence-users");
        host.addUser("hank", false, "confluence-users");
        host.get(SpacePermissionManager.class).grantGlobalPermissionToUser(SpacePermissionManager.USE_CONFLUENCE_PERMISSION, "admin");

        assertEquals(Set.of("confluence"), adapter.getAvailableApplicationKeys());
        assertEquals(Set.of("confluence-users"), adapter.getGroupsForApplicationAccess("ANY_APPLICATION"));
        // A Jira key has no access groups in this host.
        assertTrue(adapter.getGroupsForApplicationAccess("jira-software").isEmpty());
        assertEquals(1, adapter.getAvailableConfluenceUserLicenses());
    }
}
