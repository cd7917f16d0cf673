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
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfluenceApplicationAttributeAdapterTest {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private ConfluenceTestHost host;
    private AtlasUserAdapter adapter;

    @BeforeEach
    void startHost() throws Exception {
        host = new ConfluenceTestHost();
        adapter = host.atlasUserAdapter;
    }

    private AtlasUserBuilder user(final String name) {
        return AtlasUser.builder().findBy("ATTR_NAME", name).in(host.directoryId)
                .with("ATTR_NAME", name).with("ATTR_EMAIL", name + "@example.com").with("ATTR_FULLNAME", name + " Example");
    }

    private AtlasUser read(final String name, final Collection<String> extraKeys) {
        return adapter.readFirstUniqueUser(AtlasUserReference.byUsername(name, host.directoryId), extraKeys).getResultingUser().get();
    }

    private PersonalInformation personalInformation(final String name) {
        return host.get(PersonalInformationManager.class).getOrCreatePersonalInformation(host.get(UserAccessor.class).getUserByName(name));
    }

    @Test
    void createsAndUpdatesUserDetailsAndContentProperties() {
        final AtlasUserResult created = adapter.create(user("bob").with("CONFLUENCE.UD.position", "Engineer")
                .with("CONFLUENCE.CP.team", "Blue").build());
        assertTrue(created.isSuccess(), created.toString());
        AtlasUser bob = read("bob", List.of("CONFLUENCE.CP.team"));
        assertEquals("bob", bob.get("ATTR_USER_KEY").get());
        assertEquals("Engineer", bob.get("CONFLUENCE.UD.position").get());
        assertEquals("Blue", bob.get("CONFLUENCE.CP.team").get());
        assertFalse(read("bob", null).containsKey("CONFLUENCE.CP.team"));
        assertTrue(host.get(ConfluenceIndexer.class).isIndexed(personalInformation("bob")));

        adapter.update(user("bob").with("CONFLUENCE.UD.position").with("CONFLUENCE.CP.team", "x".repeat(300)).build());
        bob = read("bob", List.of("CONFLUENCE.CP.team"));
        assertFalse(bob.containsKey("CONFLUENCE.UD.position"));
        assertEquals("x".repeat(254), bob.get("CONFLUENCE.CP.team").get());
    }

    @Test
    void readsTheLastLogin() {
        adapter.create(user("carl").build());
        assertFalse(read("carl", null).containsKey("ATTR_CONFLUENCE_LAST_AUTHENTICATED"));

        final long before = System.currentTimeMillis();
        host.get(LoginManager.class).onSuccessfulLoginAttempt("carl");
        assertTrue(Long.parseLong(read("carl", null).get("ATTR_CONFLUENCE_LAST_AUTHENTICATED").get()) >= before);
    }

    @Test
    void keepsTheProfilePictureAsAnAttachment() {
        adapter.create(user("dora").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + PNG).build());
        assertEquals("atlas-user-h1", read("dora", null).get("ATTR_PROFILE_PICTURE_FILENAME").get());

        adapter.update(user("dora").with("ATTR_PROFILE_PICTURE_DATA", "h2;" + PNG).build());
        assertEquals("atlas-user-h2", read("dora", null).get("ATTR_PROFILE_PICTURE_FILENAME").get());
        assertEquals(List.of("atlas-user-h2"), attachmentNames("dora"));

        adapter.update(user("dora").with("ATTR_PROFILE_PICTURE_DATA", "").build());
        assertEquals("default.svg", read("dora", null).get("ATTR_PROFILE_PICTURE_FILENAME").get());
        assertTrue(attachmentNames("dora").isEmpty());
    }

    @Test
    void failsToAssignTheProfilePictureWithoutAnAdministrator() throws Exception {
        host.crowd.removeUserFromGroup(host.directoryId, "admin", "confluence-administrators");
        final AtlasUserResult result = adapter.create(user("eve").with("ATTR_PROFILE_PICTURE_DATA", "h1;" + PNG).build());
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, result.getErrorType());
        assertEquals("default.svg", read("eve", null).get("ATTR_PROFILE_PICTURE_FILENAME").get());
    }

    private List<String> attachmentNames(final String name) {
        return host.get(AttachmentManager.class).getLatestVersionsOfAttachments(personalInformation(name)).stream()
                .map(Attachment::getFileName).collect(Collectors.toList());
    }

    @Test
    void refusesIllegalCharactersInNames() {
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, adapter.create(user("ann+bob").build()).getErrorType());
    }

    @Test
    void tellsApplicationAccessAndRemainingUsers() throws Exception {
        host.addUser("gina", true, "confluence-users");
        host.addUser("hank", false, "confluence-users");
        host.get(SpacePermissionManager.class).grantGlobalPermissionToUser(SpacePermissionManager.USE_CONFLUENCE_PERMISSION, "admin");

        assertEquals(Set.of("confluence"), adapter.getAvailableApplicationKeys());
        assertEquals(Set.of("confluence-users"), adapter.getGroupsForApplicationAccess("ANY_APPLICATION"));
        assertTrue(adapter.getGroupsForApplicationAccess("jira-software").isEmpty());
        assertEquals(1, adapter.getAvailableConfluenceUserLicenses());
    }
}
