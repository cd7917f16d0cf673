/*
 * Runs the OneLogin connector end to end against a local OneLogin server, covering paging, the
 * group sources, waiting on the rate limit, single-user lookups and the connection test. Unlike
 * the Keycloak test, a new server is started and stopped around every single test, because one
 * test lowers the server's rate limit and that must not carry over. Each configuration writes into
 * its own randomly named AtlasUser directory and is saved through ConnectorService before it
 * syncs. Users are read back by their onelogin_ID attribute. configuration() reads the current
 * server's base URL, so it only works after startOneLogin has run.
 */
package de.priritor.usersync.builtin.onelogin;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.stubs.onelogin.OneLoginServer;
import de.priritor.usersync.UserSyncTestHost;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.Connector;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OneLogin connector against the OneLogin stand-in, writing into AtlasUser directories of the Crowd stand-in.
 */
class OneLoginConnectorTest {
    /**
     * Client id used by every configuration. Only the secret is varied, to provoke a refused
     * login.
     */
    private static final String CLIENT = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";
    /**
     * An instance field rather than a static one, because a fresh server replaces it for each
     * test.
     */
    private OneLoginServer oneLogin;

    private final UserSyncTestHost host = new UserSyncTestHost(new OneLoginConnectorFactory());
    private final ConnectorService connectorService = host.connectorService;
    private final UserSyncService userSyncService = host.userSyncService;

    // one server per test, as a test changes its rate limit
    @BeforeEach
    void startOneLogin() throws Exception {
        // Port 0 picks any free port; configurations learn the chosen address through getBaseUrl.
        oneLogin = OneLoginServer.start(0);
    }

    @AfterEach
    void stopOneLogin() {
        oneLogin.stop();
    }

    private OneLoginConnectorConfigurationImpl configuration() throws Exception {
        final OneLoginConnectorConfigurationImpl configuration = new OneLoginConnectorConfigurationImpl();
        configuration.setName("OneLogin");
        configuration.setDirectoryId(host.addAtlasUserDirectory("OneLogin " + UUID.randomUUID(), true));
        configuration.setBaseUrl(oneLogin.getBaseUrl());
        configuration.setClientId(CLIENT);
        // This is the secret the server accepts; the connection test replaces it with a wrong one.
        configuration.setClientSecret("stub-secret");
        configuration.setMaxRetries(1);
        return configuration;
    }

    private AtlasUser user(final Connector<?> connector, final String oneLoginId) {
        // Unlike the Keycloak helper, this one fails the test at once through orElseThrow when no
        // user carries the given onelogin_ID.
        return host.user(connector, "onelogin_ID", oneLoginId).orElseThrow();
    }

    @Test
    void fullSyncInPagesWritesUsersWithMemberOfGroupsAndASecondSyncFindsThemUnchanged() throws Exception {
        // With the default group settings, the user with id 30001 gets its member-of values as
        // groups. The next test changes those settings.
        final Connector<?> connector = connectorService.saveConnector(configuration());

        // All five users must be added, so no page of the user listing may be lost.
        assertEquals(5, host.sync(connector, false).getAddedCount());
        final AtlasUser ann = user(connector, "30001");
        assertEquals("ann.lee", ann.getName());
        assertEquals(Optional.of("ann.lee@example.com"), ann.get("ATTR_EMAIL"));
        assertEquals(Optional.of("Ann Lee"), ann.get("ATTR_FULLNAME"));
        assertEquals(Set.of("jira-software-users", "confluence-users"), ann.getAttributeValues("ATTR_GROUPS"));
        // status 1 and 4 are active, as is a user without status; 2 (suspended) is not
        assertEquals(List.of(true, false, true, true), List.of("30001", "30003", "30004", "30005").stream()
                .map(id -> user(connector, id).isActive()).collect(Collectors.toList()));

        final SyncStatus second = host.sync(connector, false);
        // Nothing changed on the server, so the second run writes nothing and reports all five
        // users as not modified.
        assertEquals(0, second.getAddedCount() + second.getUpdatedCount());
        assertEquals(5, second.getNotModifiedCount());
    }

    @Test
    void groupsFromTheOneLoginGroupAndTheRoles() throws Exception {
        final OneLoginConnectorConfigurationImpl configuration = configuration();
        configuration.setUseGroupAsGroup(true);
        // Member-of is switched off while the OneLogin group and the roles are both switched on,
        // so each expected set combines a user's group with its role names.
        configuration.setUseMemberOfAsGroup(false);
        configuration.setUseRolesAsGroup(true);
        final Connector<?> connector = connectorService.saveConnector(configuration);

        host.sync(connector, false);

        assertEquals(Set.of("Engineering", "Jira Users", "Confluence Users"), user(connector, "30001").getAttributeValues("ATTR_GROUPS"));
        // The user with id 30004 ends up with a single group name, so the group sets are built per
        // user.
        assertEquals(Set.of("Jira Admins"), user(connector, "30004").getAttributeValues("ATTR_GROUPS"));
    }

    @Test
    void syncWaitsWhenTheRemainingRateLimitFallsUnderTheMinimum() throws Exception {
        // Lowers the server's rate limit for this test only, which is why the server is replaced
        // before each test.
        oneLogin.setRateLimit(6, 1);
        final OneLoginConnectorConfigurationImpl configuration = configuration();
        // With a minimum of 4 remaining requests, the threshold is crossed during the sync. The
        // connector must wait rather than fail: all five users are still added, and a message
        // records the wait.
        configuration.setMinRemainingRateLimit(4);
        final Connector<?> connector = connectorService.saveConnector(configuration);

        final SyncStatus status = host.sync(connector, false);

        assertEquals(5, status.getAddedCount());
        assertTrue(status.getMessages().stream().anyMatch(message -> message.contains("Rate limit threshold reached")));
    }

    @Test
    void singleUserSyncByUsernameEmailAndId() throws Exception {
        final String uid = connectorService.saveConnector(configuration()).getUniqueId();

        // The lookup by username adds the user. The later calls, by email in different letter case
        // and by numeric id, must reach the same user and find it unchanged, so email matching
        // ignores case.
        final SyncSingleUserResult byUsername = userSyncService.syncSingleUser("ben.ortiz", null, null, uid, false);
        assertEquals(SyncSingleUserResult.Status.SYNCED, byUsername.getStatus());
        assertEquals(AtlasUserResult.Operation.ADDED, byUsername.getAtlasUserResult().getOperation());
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED,
                userSyncService.syncSingleUser("Ben.Ortiz@example.com", null, null, uid, false).getAtlasUserResult().getOperation());
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, userSyncService.syncSingleUser("30002", null, null, uid, false).getAtlasUserResult().getOperation());
        // An id that matches no user gives NOT_FOUND.
        assertEquals(SyncSingleUserResult.Status.NOT_FOUND, userSyncService.syncSingleUser("99999", null, null, uid, false).getStatus());
    }

    @Test
    void connectionTestWithGoodAndWrongCredentials() throws Exception {
        final List<ConnectionTestResultEntity.EndpointResult> good = connectorService.saveConnector(configuration()).doConnectionTest();
        // A passing connection test reports the token step and then the user fetch, in that order.
        assertEquals(List.of("Access Token", "Fetch Users"), good.stream().map(ConnectionTestResultEntity.EndpointResult::getName).collect(Collectors.toList()));
        assertTrue(new ConnectionTestResultEntity(good).isSuccess());

        final OneLoginConnectorConfigurationImpl wrong = configuration();
        wrong.setClientSecret("wrong");
        final List<ConnectionTestResultEntity.EndpointResult> refused = connectorService.saveConnector(wrong).doConnectionTest();
        // With the wrong secret only the token step reports back. Its result is unsuccessful and
        // carries the server's "Authentication Failure" text.
        assertEquals(1, refused.size());
        assertFalse(refused.get(0).isSuccess());
        assertTrue(refused.get(0).getErrorMessage().contains("Authentication Failure"));
    }
}
