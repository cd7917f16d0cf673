/*
 * Runs the Entra ID connector end to end. A single EntraIdServer started for the whole class
 * answers on a local port for both the token and Graph endpoints. Every test builds a fresh
 * UserSyncTestHost, saves a connector from configuration() and syncs into a new AtlasUser
 * directory. The tests cover full and simulated syncs, filtering by required groups, single user
 * syncs by email or object id, the connection test, the authorization code grant, and retries
 * after error replies. failNext makes the server answer the next request with an error status, so
 * those tests depend on the next requests being the connector's own.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.stubs.entra.EntraIdServer;
import de.priritor.usersync.UserSyncTestHost;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Entra ID connector against the Entra ID stand-in, writing into AtlasUser directories of the Crowd stand-in.
 */
class AzureConnectorTest {
    private static final String TENANT = "7f3c2a1e-0b6d-4c59-9e8a-1d2f3a4b5c6d";
    private static final String CLIENT = "5e1b7c9a-3f2d-4e8a-b6c1-0a9d8e7f6c5b";
    /**
     * Object ids of two users the server holds; the user helper finds them through the azure_ID
     * attribute.
     */
    private static final String ADELE = "11111111-aaaa-4aaa-8aaa-000000000001";
    private static final String LEE = "11111111-aaaa-4aaa-8aaa-000000000003";
    /**
     * One server is shared by all tests in the class, so error replies queued by one test must be
     * used up within it.
     */
    private static EntraIdServer entra;

    private final UserSyncTestHost host = new UserSyncTestHost(new AzureConnectorFactory());
    private final ConnectorService connectorService = host.connectorService;
    private final UserSyncService userSyncService = host.userSyncService;

    @BeforeAll
    static void startEntraId() throws Exception {
        // Port 0 lets the system pick a free port; getBaseUrl then gives the address used for both
        // endpoints.
        entra = EntraIdServer.start(0);
    }

    @AfterAll
    static void stopEntraId() {
        entra.stop();
    }

    /**
     * Each call creates a new AtlasUser directory with a random name suffix. Every connector
     * therefore writes into an empty directory, and user counts stay independent even when one
     * test saves several connectors.
     */
    private AzureConnectorConfigurationImpl configuration() throws Exception {
        final AzureConnectorConfigurationImpl configuration = new AzureConnectorConfigurationImpl();
        configuration.setName("Entra ID");
        configuration.setDirectoryId(host.addAtlasUserDirectory("Entra ID " + UUID.randomUUID(), true));
        configuration.setAzureEndpoint(entra.getBaseUrl());
        configuration.setGraphEndpoint(entra.getBaseUrl());
        configuration.setDirectoryTenantId(TENANT);
        configuration.setClientId(CLIENT);
        configuration.setClientSecret("stub-secret");
        // Manager and profile picture fetching are switched on for the manager and picture checks
        // further down.
        configuration.setFetchManager(true);
        configuration.setFetchProfilePicture(true);
        // Bounds the retries that the error tests below rely on.
        configuration.setMaxRetries(2);
        return configuration;
    }

    private Optional<AtlasUser> user(final Connector<?> connector, final String azureId) {
        return host.user(connector, "azure_ID", azureId);
    }

    /**
     * Runs a real sync and then returns the sorted user names of the connector's directory.
     */
    private List<String> syncedNames(final Connector<?> connector) throws Exception {
        host.sync(connector, false);
        return host.userNames(connector);
    }

    @Test
    void fullSyncWritesUsersWithGroupsAndManagerAndASecondSyncFindsThemUnchanged() throws Exception {
        final Connector<?> connector = connectorService.saveConnector(configuration());

        // The server holds five users, and the first sync adds all of them.
        final SyncStatus first = host.sync(connector, false);
        assertEquals(5, first.getAddedCount());
        final AtlasUser adele = user(connector, ADELE).orElseThrow();
        assertEquals("adele.vance@example.com", adele.getName());
        assertTrue(adele.getAttributeValues("ATTR_GROUPS").containsAll(List.of("Jira Users", "Sales Team", "Project X")));
        // The manager attribute holds the manager's user name rather than an object id.
        assertEquals(Optional.of("megan.bowen@example.com"), adele.get("manager"));
        // The fourth user is written but marked inactive.
        assertFalse(user(connector, "11111111-aaaa-4aaa-8aaa-000000000004").orElseThrow().isActive());

        final SyncStatus second = host.sync(connector, false);
        // A second sync over unchanged data adds and updates nothing and counts every user as not
        // modified.
        assertEquals(0, second.getAddedCount() + second.getUpdatedCount());
        assertEquals(5, second.getNotModifiedCount());
    }

    @Test
    void simulatedSyncWritesNothing() throws Exception {
        final Connector<?> connector = connectorService.saveConnector(configuration());

        final SyncStatus status = host.sync(connector, true);

        // A simulated sync reports the counts of a real one while the directory stays empty.
        assertEquals(5, status.getAddedCount());
        assertTrue(user(connector, ADELE).isEmpty());
    }

    @Test
    void requiredGroupsByGroupKindsByServerFilterAndByGroovy() throws Exception {
        final AzureConnectorConfigurationImpl kinds = configuration();
        // Switching off the four other group kinds leaves only security groups to select users.
        kinds.setUseRequiredConnectorGroups(true);
        kinds.setFetchMailEnabledSecurityGroups(false);
        kinds.setFetchDistributionGroups(false);
        kinds.setFetchOffice365GroupsSecurityEnabled(false);
        kinds.setFetchOffice365GroupsNonSecurityEnabled(false);
        // the security groups: Jira Users with Jira Admins nested
        assertEquals(List.of("adele.vance@example.com", "lee.gu@example.com", "megan.bowen@example.com"), syncedNames(connectorService.saveConnector(kinds)));

        final AzureConnectorConfigurationImpl serverFilter = configuration();
        serverFilter.setUseRequiredConnectorGroups(true);
        // With the server filter on, only the group named in the filter selects users, which
        // leaves one user.
        serverFilter.setUseRequiredConnectorGroupsServerFilter(true);
        serverFilter.setRequiredConnectorGroupsServerFilter("displayName eq 'Jira Admins'");
        assertEquals(List.of("megan.bowen@example.com"), syncedNames(connectorService.saveConnector(serverFilter)));

        final AzureConnectorConfigurationImpl groovy = configuration();
        groovy.setUseRequiredConnectorGroups(true);
        // The Groovy condition is checked per group, and the test expects only the two members of
        // that group.
        groovy.setRequiredConnectorGroupsGroovy("group.displayName == 'Sales Team'");
        assertEquals(List.of("adele.vance@example.com", "grady.archie@example.com"), syncedNames(connectorService.saveConnector(groovy)));
    }

    @Test
    void requiredGroupGroovyThatDoesNotCompileIsRefused() throws Exception {
        final AzureConnectorConfigurationImpl configuration = configuration();
        configuration.setUseRequiredConnectorGroups(true);
        configuration.setRequiredConnectorGroupsGroovy("group.displayName ==");

        // The Groovy condition is checked when saving, so a syntax error stops the save with
        // ConfigurationFailedException.
        assertThrows(ConfigurationFailedException.class, () -> connectorService.saveConnector(configuration));
    }

    @Test
    void singleUserSyncByEmailAndByObjectId() throws Exception {
        final Connector<?> connector = connectorService.saveConnector(configuration());
        final String uid = connector.getUniqueId();

        // The identifier can be an email or an object id, and this first call adds the user.
        final SyncSingleUserResult byEmail = userSyncService.syncSingleUser("adele.vance@example.com", null, null, uid, false);
        assertEquals(SyncSingleUserResult.Status.SYNCED, byEmail.getStatus());
        assertEquals(AtlasUserResult.Operation.ADDED, byEmail.getAtlasUserResult().getOperation());
        // The same user looked up by object id is then found unchanged.
        final SyncSingleUserResult byId = userSyncService.syncSingleUser(ADELE, null, null, uid, false);
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, byId.getAtlasUserResult().getOperation());
        // The picture data is present in the input user because configuration() enables profile
        // picture fetching.
        assertTrue(byEmail.getAtlasUserResult().getInputUser().orElseThrow().get("ATTR_PROFILE_PICTURE_DATA").orElseThrow().startsWith("largest-"));
        // An email the server does not know gives NOT_FOUND rather than a failure.
        assertEquals(SyncSingleUserResult.Status.NOT_FOUND, userSyncService.syncSingleUser("nobody@example.com", null, null, uid, false).getStatus());

        // An object id is accepted as an identifier, while a plain word is rejected.
        assertTrue(connector.checkIdentifierForSingleUserSync(new IdentifierForSingleUserSync(LEE), ValidationResult.create()).isValid());
        assertFalse(connector.checkIdentifierForSingleUserSync(new IdentifierForSingleUserSync("lee"), ValidationResult.create()).isValid());
    }

    @Test
    void singleUserSyncOfAUserOutsideTheRequiredGroupsIsFiltered() throws Exception {
        final AzureConnectorConfigurationImpl configuration = configuration();
        configuration.setUseRequiredConnectorGroups(true);
        configuration.setRequiredConnectorGroupsGroovy("group.displayName == 'Sales Team'");
        final Connector<?> connector = connectorService.saveConnector(configuration);

        final SyncSingleUserResult result = userSyncService.syncSingleUser("lee.gu@example.com", null, null, connector.getUniqueId(), false);

        // A user outside the required groups is reported as FILTERED, and nothing is written for
        // them.
        assertEquals(SyncSingleUserResult.Status.FILTERED, result.getStatus());
        assertTrue(user(connector, LEE).isEmpty());
    }

    @Test
    void singleUserSyncOfAUserDroppedByTheMappingsIsFiltered() throws Exception {
        final AzureConnectorConfigurationImpl configuration = configuration();
        // Copied into an ArrayList so that one more mapping can be added to the defaults.
        final List<AttributeTransformationConfig> mappings = new ArrayList<>(configuration.createDefaultAttributeTransformationConfigs());
        // The regex matches only principal names with one prefix, and $0 puts the whole match
        // back, so matched values stay unchanged. DROP_USER_IF_NOT_APPLIED drops every other user.
        mappings.add(new AttributeTransformationConfig(Source.createSingle("userPrincipalName"), new Target(Target.Type.CROWD, "upnCheck"), false, true,
                Transformations.createRegexAndReplacement(false, Transformations.DropOption.DROP_USER_IF_NOT_APPLIED,
                        List.of(new RegexAndReplacement("^adele\\..*", "$0")))));
        configuration.setAttributeTransformationConfigs(mappings);
        final Connector<?> connector = connectorService.saveConnector(configuration);

        // This user's principal name does not match the rule, so the single sync reports FILTERED
        // and writes nothing.
        assertEquals(SyncSingleUserResult.Status.FILTERED, userSyncService.syncSingleUser(LEE, null, null, connector.getUniqueId(), false).getStatus());
        assertTrue(user(connector, LEE).isEmpty());
    }

    @Test
    void connectionTestWithGoodAndWrongCredentials() throws Exception {
        final List<ConnectionTestResultEntity.EndpointResult> good = connectorService.saveConnector(configuration()).doConnectionTest();
        // A working setup runs these four checks in this order, and all of them succeed.
        assertEquals(List.of("Access Token", "Fetch Groups", "Fetch Users", "Fetch Profile Picture"),
                good.stream().map(ConnectionTestResultEntity.EndpointResult::getName).collect(Collectors.toList()));
        assertTrue(new ConnectionTestResultEntity(good).isSuccess());

        final AzureConnectorConfigurationImpl wrong = configuration();
        wrong.setClientSecret("wrong");
        final List<ConnectionTestResultEntity.EndpointResult> refused = connectorService.saveConnector(wrong).doConnectionTest();
        // With the wrong secret only the token step is reported, and it carries the server's
        // invalid_client error; the later steps do not run.
        assertEquals(1, refused.size());
        assertFalse(refused.get(0).isSuccess());
        assertTrue(refused.get(0).getErrorMessage().contains("invalid_client"));
    }

    @Test
    void authorizationCodeFlow() throws Exception {
        final AzureConnectorConfigurationImpl configuration = configuration();
        configuration.setGrantType(AzureConnectorConfiguration.GrantType.AUTHORIZATION_CODE);
        // The authorization code grant makes the saved connector an OAuthAuthorizationCodeFlow.
        final OAuthAuthorizationCodeFlow connector = (OAuthAuthorizationCodeFlow) connectorService.saveConnector(configuration);
        // Saving has set the unique id on the configuration object itself.
        final String uid = configuration.getUniqueId();
        assertTrue(connector.isAuthorizationRequired());
        // Until a code has been exchanged for a token, syncing is refused with
        // ConnectorNotAvailableException.
        assertThrows(ConnectorNotAvailableException.class, () -> userSyncService.syncSingleUser(LEE, null, null, uid, false));

        final HttpUrl authorizationUrl = HttpUrl.get(connector.getAuthorizationCodeUrl());
        // The redirect address is the application's base address plus REDIRECT_PATH, and the state
        // parameter carries the connector id.
        assertEquals("http://localhost:2990/jira" + OAuthFlowFactory.REDIRECT_PATH, authorizationUrl.queryParameter("redirect_uri"));
        assertEquals(uid, authorizationUrl.queryParameter("state"));
        final HttpURLConnection authorize = (HttpURLConnection) authorizationUrl.url().openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read; the code
        // parameter from that header is exchanged for a token.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        connector.requestAccessToken(HttpUrl.get(authorize.getHeaderField("Location")).queryParameter("code"));

        assertFalse(connector.isAuthorizationRequired());
        // Refreshing works after the exchange, and the connector can then sync.
        connector.refreshAccessToken();
        assertEquals(SyncSingleUserResult.Status.SYNCED, userSyncService.syncSingleUser(LEE, null, null, uid, false).getStatus());
    }

    @Test
    void serverErrorsAndTooManyRequestsAreRetried() throws Exception {
        final Connector<?> connector = connectorService.saveConnector(configuration());

        // A single 503 is retried within the limit of two retries, so the sync still succeeds.
        entra.failNext(503);
        assertEquals(SyncSingleUserResult.Status.SYNCED, userSyncService.syncSingleUser(LEE, null, null, connector.getUniqueId(), false).getStatus());

        // A 429 during a full simulated sync is retried as well, and all five users still get a
        // result.
        entra.failNext(429);
        final SyncStatus status = host.sync(connector, true);
        assertEquals(5, status.getResultCount());
    }

    @Test
    void unauthorizedIsAnsweredByReauthenticatingOnce() throws Exception {
        final String uid = connectorService.saveConnector(configuration()).getUniqueId();

        // One 401 leads to a new token and a retry that succeeds.
        entra.failNext(401);
        assertEquals(SyncSingleUserResult.Status.SYNCED, userSyncService.syncSingleUser(LEE, null, null, uid, false).getStatus());

        // Two 401 replies in a row end in FAILED, because the connector reauthenticates only once.
        entra.failNext(401);
        entra.failNext(401);
        assertEquals(SyncSingleUserResult.Status.FAILED, userSyncService.syncSingleUser(LEE, null, null, uid, false).getStatus());
    }
}
