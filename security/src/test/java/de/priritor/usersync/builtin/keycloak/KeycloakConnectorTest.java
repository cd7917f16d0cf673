/*
 * Runs the Keycloak connector end to end against a local Keycloak server that is started once for
 * the whole class. Each test builds a fresh configuration, which writes into a new, randomly named
 * AtlasUser directory, so no test sees another test's users. A test saves that configuration
 * through ConnectorService and then either drives full syncs through UserSyncTestHost or
 * single-user syncs through UserSyncService. Users are read back by their keycloak_ID attribute.
 * configuration() reads the server's base URL, so it only works after startKeycloak has run.
 */
package de.priritor.usersync.builtin.keycloak;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.stubs.keycloak.KeycloakServer;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Keycloak connector against the Keycloak stand-in, writing into AtlasUser directories of the Crowd stand-in.
 */
class KeycloakConnectorTest {
    /**
     * Keycloak id of the user the tests inspect most closely. Single-user sync by this id must
     * find the user that the username sync already wrote.
     */
    private static final String ALICE = "7a1c0e52-1111-4b5e-9c61-000000000001";
    /**
     * Static because one server serves every test in the class: startKeycloak starts it and
     * stopKeycloak stops it.
     */
    private static KeycloakServer keycloak;

    /**
     * Built per test instance and wired with the Keycloak connector factory; it supplies both
     * services the tests call.
     */
    private final UserSyncTestHost host = new UserSyncTestHost(new KeycloakConnectorFactory());
    private final ConnectorService connectorService = host.connectorService;
    private final UserSyncService userSyncService = host.userSyncService;

    @BeforeAll
    static void startKeycloak() throws Exception {
        // Port 0 lets the server choose any free port, and getBaseUrl later reports the address
        // actually used.
        keycloak = KeycloakServer.start(0);
    }

    @AfterAll
    static void stopKeycloak() {
        keycloak.stop();
    }

    private KeycloakConnectorConfigurationImpl configuration() throws Exception {
        final KeycloakConnectorConfigurationImpl configuration = new KeycloakConnectorConfigurationImpl();
        configuration.setName("Keycloak");
        // The random UUID gives every configuration its own directory. That is why each sync in a
        // test counts only the users of its own connector.
        configuration.setDirectoryId(host.addAtlasUserDirectory("Keycloak " + UUID.randomUUID(), true));
        configuration.setBaseUrl(keycloak.getBaseUrl());
        configuration.setRealm("example");
        configuration.setClientId("usersync");
        // This is the secret the server accepts; the connection test swaps it for a wrong one to
        // provoke a refusal.
        configuration.setClientSecret("stub-secret");
        // five users come in three pages
        configuration.setBatchSize(2);
        configuration.setMaxRetries(1);
        return configuration;
    }

    /**
     * Looks the user up in the connector's directory by the keycloak_ID attribute rather than by
     * name, and returns an empty Optional when no user carries that id.
     */
    private Optional<AtlasUser> user(final Connector<?> connector, final String keycloakId) {
        return host.user(connector, "keycloak_ID", keycloakId);
    }

    @Test
    void fullSyncInPagesWritesUsersWithGroupsAndASecondSyncFindsThemUnchanged() throws Exception {
        // The same saved connector is synced twice, so the second run compares against the users
        // the first run wrote.
        final Connector<?> connector = connectorService.saveConnector(configuration());

        // With a batch size of 2, the five users arrive in pages of 2, 2 and 1. All five must be
        // added, so no page may be dropped.
        assertEquals(5, host.sync(connector, false).getAddedCount());
        final AtlasUser alice = user(connector, ALICE).orElseThrow();
        assertEquals("alice", alice.getName());
        assertEquals(Optional.of("alice@example.com"), alice.get("ATTR_EMAIL"));
        assertEquals(Optional.of("Alice Archer"), alice.get("ATTR_FULLNAME"));
        assertTrue(alice.isActive());
        assertEquals(Set.of("Developers", "jira-administrators"), alice.getAttributeValues("ATTR_GROUPS"));
        // The third user is written but inactive, so disabled users are synced rather than
        // skipped.
        assertFalse(user(connector, "7a1c0e52-1111-4b5e-9c61-000000000003").orElseThrow().isActive());

        final SyncStatus second = host.sync(connector, false);
        // Nothing changed on the server in between, so the second run adds and updates nothing and
        // reports all five users as not modified.
        assertEquals(0, second.getAddedCount() + second.getUpdatedCount());
        assertEquals(5, second.getNotModifiedCount());
    }

    @Test
    void requiredGroupsWithAndWithoutNestedGroups() throws Exception {
        final KeycloakConnectorConfigurationImpl direct = configuration();
        direct.setUseRequiredConnectorGroups(true);
        // The Groovy expression is evaluated against each group, and only groups whose path starts
        // with /Staff qualify. The assertion below shows this keeps three of the five users.
        direct.setRequiredConnectorGroupsGroovy("group.path.startsWith('/Staff')");
        final Connector<?> directConnector = connectorService.saveConnector(direct);
        host.sync(directConnector, false);
        assertEquals(List.of("alice", "bob", "carol"), host.userNames(directConnector));
        // Without nested groups, the filter only selects users: Staff itself does not appear among
        // ALICE's stored groups.
        assertEquals(Set.of("Developers", "jira-administrators"), user(directConnector, ALICE).orElseThrow().getAttributeValues("ATTR_GROUPS"));

        final KeycloakConnectorConfigurationImpl nested = configuration();
        nested.setUseRequiredConnectorGroups(true);
        // With nested groups fetched, matching on the plain name Staff selects the same three
        // users, and Staff then also appears among ALICE's groups.
        nested.setFetchNestedGroups(true);
        nested.setRequiredConnectorGroupsGroovy("group.name == 'Staff'");
        final Connector<?> nestedConnector = connectorService.saveConnector(nested);
        host.sync(nestedConnector, false);
        assertEquals(List.of("alice", "bob", "carol"), host.userNames(nestedConnector));
        assertEquals(Set.of("Staff", "Developers", "jira-administrators"), user(nestedConnector, ALICE).orElseThrow().getAttributeValues("ATTR_GROUPS"));
        // A user who exists but sits outside the required groups is reported as FILTERED by
        // single-user sync, not as NOT_FOUND.
        assertEquals(SyncSingleUserResult.Status.FILTERED, userSyncService.syncSingleUser("dave", null, null, nestedConnector.getUniqueId(), false).getStatus());
    }

    @Test
    void singleUserSyncByUsernameAndById() throws Exception {
        // Only the connector's unique id is kept, because single-user sync looks the connector up
        // by that id.
        final String uid = connectorService.saveConnector(configuration()).getUniqueId();

        // Syncing by username writes the user first. The following call by Keycloak id therefore
        // finds it NOT_MODIFIED, which shows that both lookups reach the same user.
        final SyncSingleUserResult byUsername = userSyncService.syncSingleUser("alice", null, null, uid, false);
        assertEquals(SyncSingleUserResult.Status.SYNCED, byUsername.getStatus());
        assertEquals(AtlasUserResult.Operation.ADDED, byUsername.getAtlasUserResult().getOperation());
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, userSyncService.syncSingleUser(ALICE, null, null, uid, false).getAtlasUserResult().getOperation());
        // An identifier that matches no user gives NOT_FOUND.
        assertEquals(SyncSingleUserResult.Status.NOT_FOUND, userSyncService.syncSingleUser("nobody", null, null, uid, false).getStatus());
    }

    @Test
    void connectionTestWithGoodAndWrongCredentials() throws Exception {
        final List<ConnectionTestResultEntity.EndpointResult> good = connectorService.saveConnector(configuration()).doConnectionTest();
        // A passing connection test reports two endpoint checks in this order: obtaining the
        // access token, then fetching users.
        assertEquals(List.of("Access Token", "Fetch Users"), good.stream().map(ConnectionTestResultEntity.EndpointResult::getName).collect(Collectors.toList()));
        assertTrue(new ConnectionTestResultEntity(good).isSuccess());

        final KeycloakConnectorConfigurationImpl wrong = configuration();
        wrong.setClientSecret("wrong");
        final List<ConnectionTestResultEntity.EndpointResult> refused = connectorService.saveConnector(wrong).doConnectionTest();
        // With the wrong secret, only one endpoint result comes back, and its error text carries
        // the OAuth error code unauthorized_client.
        assertEquals(1, refused.size());
        assertTrue(refused.get(0).getErrorMessage().contains("unauthorized_client"));
    }
}
