/*
 * Tests the UserSync admin REST resources on one shared host, together with a local Entra ID
 * server. Covered are directories, connectors (connection test, sync, simulation, single-user
 * sync, cancelling and the authorization code flow), listing and cleanup of sync statuses, and the
 * diff view of one synced user. call adds the REST base unless the path already starts with /rest,
 * so refreshUrl and cancelUrl values from replies can be followed as they are. waitForSync polls
 * such a URL until a status is reached. Directories are created under distinct names because the
 * host keeps them across tests.
 */
package de.priritor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.stubs.entra.EntraIdServer;
import de.priritor.usersync.api.SyncUserResult;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UserSync REST resources of the running example host: directories, connectors and the sync status diff, called
 * as the host's admin, user and as no one.
 */
class UserSyncRestTest {
    private static final String REST = "/rest/usersync/1.0";
    /**
     * Tenant and client ids written into every connector configuration as directoryTenantId and
     * clientId.
     */
    private static final String TENANT = "7f3c2a1e-0b6d-4c59-9e8a-1d2f3a4b5c6d";
    private static final String CLIENT = "5e1b7c9a-3f2d-4e8a-b6c1-0a9d8e7f6c5b";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static RunningHost host;
    private static EntraIdServer entra;
    /**
     * Kept so that absolute callback URLs can be cut down to paths for call.
     */
    private static String baseUrl;

    @BeforeAll
    static void startHost() throws Exception {
        host = RunningHost.start("jira");
        baseUrl = host.baseUrl;
        entra = EntraIdServer.start(0);
    }

    @AfterAll
    static void stopHost() throws Exception {
        entra.stop();
        host.close();
    }

    private static HttpClient login(final String username) throws Exception {
        return host.login(username);
    }

    /**
     * @param path below the REST base, or a path that starts with /rest as the host hands them out
     */
    private static HttpResponse<String> call(final HttpClient client, final String method, final String path, final String json) throws Exception {
        // Paths that start with /rest, such as refreshUrl, are used as they are; any other path
        // gets the REST base in front.
        return host.send(client, method, path.startsWith("/rest") ? path : REST + path, json, "Content-Type", "application/json");
    }

    /**
     * Asserts 200 with the body as the failure message, then parses the body.
     */
    private static JsonNode ok(final HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    /**
     * Collects the name field of every element of a JSON array, in order.
     */
    private static List<String> names(final JsonNode directories) {
        final List<String> names = new ArrayList<>();
        directories.forEach(directory -> names.add(directory.get("name").asText()));
        return names;
    }

    /**
     * The description "synced" matters later: repeating it in a PUT gives 304, and a copied
     * directory keeps it.
     */
    private static long createDirectory(final HttpClient admin, final String name) throws Exception {
        return ok(call(admin, "POST", "/directory", "{\"name\":\"" + name + "\",\"description\":\"synced\"}")).get("id").asLong();
    }

    @Test
    void directoriesAreListedCreatedReadAndUpdated() throws Exception {
        final HttpClient admin = login("admin");
        final long id = createDirectory(admin, "Sales");

        // The plain list holds both the host's internal directory and the new one. The atlasuser
        // list holds the new one but not the internal directory.
        assertTrue(names(ok(call(admin, "GET", "/directory", null))).containsAll(List.of("Jira Internal Directory", "Sales")));
        final List<String> atlasUserDirectories = names(ok(call(admin, "GET", "/directory/atlasuser", null)));
        assertTrue(atlasUserDirectories.contains("Sales"));
        assertFalse(atlasUserDirectories.contains("Jira Internal Directory"));
        assertTrue(names(ok(call(admin, "GET", "/directory/writable", null))).contains("Sales"));
        final JsonNode directory = ok(call(admin, "GET", "/directory/" + id, null));
        assertEquals("Sales", directory.get("name").asText());
        // A single directory is returned without an attributes field.
        assertFalse(directory.has("attributes"));
        assertEquals(404, call(admin, "GET", "/directory/987654", null).statusCode());

        // A PUT that changes nothing answers 304. A changed description answers 200 with the
        // stored directory.
        assertEquals(304, call(admin, "PUT", "/directory/" + id, "{\"name\":\"Sales\",\"description\":\"synced\"}").statusCode());
        assertEquals("from Entra ID", ok(call(admin, "PUT", "/directory/" + id, "{\"name\":\"Sales\",\"description\":\"from Entra ID\"}"))
                .get("description").asText());
    }

    @Test
    void directoryIsRenamedCopiedAndDeleted() throws Exception {
        final HttpClient admin = login("admin");
        final long id = createDirectory(admin, "Support");

        // A name made only of a space is refused with 400.
        assertEquals(400, call(admin, "POST", "/directory/rename/" + id, "{\"newName\":\" \"}").statusCode());
        final HttpResponse<String> taken = call(admin, "POST", "/directory/rename/" + id, "{\"newName\":\"Jira Internal Directory\"}");
        assertEquals(400, taken.statusCode());
        // A name already in use is refused with 400, and the reason is returned as a JSON string.
        assertEquals("\"Directory name is already in use\"", taken.body());
        // A successful rename answers with the directory selection, which includes the new name.
        assertTrue(names(ok(call(admin, "POST", "/directory/rename/" + id, "{\"newName\":\"Service\"}")).get("directories")).contains("Service"));

        final JsonNode copy = ok(call(admin, "POST", "/directory/createNewDirectoryBasedOnOther/" + id, null));
        final long copyId = copy.get("directoryId").asLong();
        // The copy is named after its source with a counter, here "Service (2)", and keeps the
        // source's description.
        assertTrue(names(copy.get("directorySelection").get("directories")).contains("Service (2)"));
        assertEquals("synced", ok(call(admin, "GET", "/directory/" + copyId, null)).get("description").asText());

        // Each delete answers 204, and a later read of the same id gives 404.
        for (final long deleted : new long[]{id, copyId}) {
            assertEquals(204, call(admin, "DELETE", "/directory/" + deleted, null).statusCode());
            assertEquals(404, call(admin, "GET", "/directory/" + deleted, null).statusCode());
        }
    }

    @Test
    void directoriesAreRefusedToNoOneAndToAUser() throws Exception {
        // No session gives 401, and a logged-in non-admin gets 403.
        assertEquals(401, call(HttpClient.newHttpClient(), "GET", "/directory", null).statusCode());
        assertEquals(403, call(login("user"), "GET", "/directory", null).statusCode());
    }

    /**
     * Each call creates a new directory with a random name, because directory names must be
     * unique.
     */
    private static ObjectNode entraIdConfiguration(final HttpClient admin, final String grantType, final EntraIdServer entraId) throws Exception {
        final ObjectNode configuration = MAPPER.createObjectNode()
                .put("name", "Entra ID")
                .put("directoryId", createDirectory(admin, "Entra ID " + UUID.randomUUID()))
                .put("grantType", grantType)
                .put("fetchProfilePicture", true)
                .put("azureEndpoint", entraId.getBaseUrl())
                .put("graphEndpoint", entraId.getBaseUrl())
                .put("directoryTenantId", TENANT)
                .put("clientId", CLIENT)
                .put("clientSecret", "stub-secret");
        return MAPPER.createObjectNode().put("configurationClass", "de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl")
                .set("configuration", configuration);
    }

    private static String createConnector(final HttpClient admin, final String grantType, final EntraIdServer entraId) throws Exception {
        final JsonNode connector = ok(call(admin, "POST", "/connector", entraIdConfiguration(admin, grantType, entraId).toString()));
        // The reply never returns the client secret; a fixed marker text stands in its place.
        assertEquals("<<SENSITIVE DATA REMOVED>>", connector.get("configuration").get("clientSecret").asText());
        return connector.get("uniqueId").asText();
    }

    /**
     * Scans the connector list for the uid and returns null when it is absent, which is how
     * deletion is checked.
     */
    private static JsonNode findConnector(final HttpClient admin, final String uid) throws Exception {
        for (final JsonNode connector : ok(call(admin, "GET", "/connector", null))) {
            if (connector.get("uniqueId").asText().equals(uid)) {
                return connector;
            }
        }
        return null;
    }

    /**
     * Returns at once when the given task already has untilStatus. Otherwise it polls every 100 ms
     * through refreshUrl. The test fails if a task without refreshUrl has not reached the status,
     * or if 60 seconds pass first.
     */
    private static JsonNode waitForSync(final HttpClient admin, final JsonNode started, final String untilStatus) throws Exception {
        JsonNode task = started;
        final long deadline = System.currentTimeMillis() + 60_000;
        while (!task.get("status").asText().equals(untilStatus)) {
            assertTrue(task.has("refreshUrl") && System.currentTimeMillis() < deadline, task.toString());
            Thread.sleep(100);
            task = ok(call(admin, "GET", task.get("refreshUrl").asText(), null));
        }
        return task;
    }

    @Test
    void entraIdConnectorIsTestedSyncedAndDeleted() throws Exception {
        final HttpClient admin = login("admin");
        final String uid = createConnector(admin, "CLIENT_CREDENTIALS", entra);
        final String path = "/connector/" + uid;
        // The connector list reports the type "Entra ID" for this configuration class.
        assertEquals("Entra ID", findConnector(admin, uid).get("type").asText());

        final JsonNode connectionTest = ok(call(admin, "POST", path + "/connectionTest", null));
        assertTrue(connectionTest.get("success").asBoolean(), connectionTest.toString());

        final JsonNode done = waitForSync(admin, ok(call(admin, "POST", path + "/sync", null)), "DONE");
        assertEquals("SUCCESS", done.get("result").get("result").asText(), done.toString());
        // The first real sync adds 5 users from the local Entra ID server.
        assertEquals(5, done.get("result").get("added").asInt());
        // the pictures assigned are found again, so that a simulated sync has nothing to change
        final JsonNode simulated = waitForSync(admin, ok(call(admin, "POST", path + "/sync?simulate=true", null)), "DONE");
        assertEquals(5, simulated.get("result").get("notModified").asInt(), simulated.toString());

        // A single user can be synced by address. An unknown identifier is refused with 400.
        assertEquals("SYNCED", ok(call(admin, "POST", path + "/syncSingleUser/adele.vance@example.com", null)).get("status").asText());
        assertEquals(400, call(admin, "POST", path + "/syncSingleUser/nobody", null).statusCode());

        // After deletion the connector is gone from the list, and a sync on it gives 404.
        assertEquals(204, call(admin, "DELETE", path, null).statusCode());
        assertEquals(null, findConnector(admin, uid));
        assertEquals(404, call(admin, "POST", path + "/sync", null).statusCode());
    }

    /**
     * Collects result.id of each status in list order.
     */
    private static List<Integer> syncStatusIds(final JsonNode syncStatus) {
        final List<Integer> ids = new ArrayList<>();
        syncStatus.forEach(status -> ids.add(status.get("result").get("id").asInt()));
        return ids;
    }

    @Test
    void syncStatusIsListedDeletedAndCleanedUp() throws Exception {
        final HttpClient admin = login("admin");
        final String uid = createConnector(admin, "CLIENT_CREDENTIALS", entra);
        final String list = "/connector/" + uid + "/syncStatus";
        // Three syncs in a row; each one waits for DONE before the next starts.
        for (int i = 0; i < 3; i++) {
            waitForSync(admin, ok(call(admin, "POST", "/connector/" + uid + "/sync", null)), "DONE");
        }
        final JsonNode all = ok(call(admin, "GET", list, null));
        assertEquals(3, all.get("total").asInt());
        final List<Integer> ids = syncStatusIds(all.get("syncStatus"));
        // The list is ordered newest first, so the ids fall. Index 2, the oldest sync, added 5
        // users, while index 0, a later sync, found all 5 unchanged.
        assertTrue(ids.get(0) > ids.get(1) && ids.get(1) > ids.get(2), ids.toString());
        assertEquals(5, all.get("syncStatus").get(2).get("result").get("added").asInt());
        assertEquals(5, all.get("syncStatus").get(0).get("result").get("notModified").asInt());
        assertTrue(syncStatusIds(ok(call(admin, "GET", "/syncStatus", null))).containsAll(ids));
        // offset 1 with count 1 returns only the middle status.
        assertEquals(List.of(ids.get(1)), syncStatusIds(ok(call(admin, "GET", list + "?offset=1&count=1", null)).get("syncStatus")));

        // The first delete answers 204, and the same id then gives 404.
        assertEquals(204, call(admin, "DELETE", "/syncStatus/" + ids.get(1), null).statusCode());
        assertEquals(404, call(admin, "DELETE", "/syncStatus/" + ids.get(1), null).statusCode());
        // Two statuses remain; keeping 1 deletes the older one, so the count is 1 and only ids[0]
        // is left.
        assertEquals(1, ok(call(admin, "POST", "/syncStatus/cleanup?connectorUID=" + uid + "&resultsToKeep=1", null)).get("deleted").get("connector").asInt());
        assertEquals(List.of(ids.get(0)), syncStatusIds(ok(call(admin, "GET", list, null)).get("syncStatus")));
        assertEquals(204, call(admin, "DELETE", "/connector/" + uid, null).statusCode());
        // Cleanup of deleted connectors removes this connector's statuses. The check is at least 1
        // because statuses of connectors deleted by other tests may also count.
        assertTrue(ok(call(admin, "POST", "/syncStatus/cleanup?deletedConnectors=true", null)).get("deleted").get("deletedConnectors").asInt() >= 1);
        assertEquals(0, ok(call(admin, "GET", list, null)).get("total").asInt());

        // Adds 5 statuses and answers with the number added.
        assertEquals(5, ok(call(admin, "POST", list + "/dummyEntries?amount=5", null)).asInt());
        // The short sleep puts the entries in the past, so a cleanup with age 0 covers them. The
        // count is at least 5 because other statuses may be removed as well.
        Thread.sleep(10);
        assertTrue(ok(call(admin, "POST", "/syncStatus/cleanup?olderThanInSeconds=0", null)).get("deleted").get("olderThan").asInt() >= 5);
        assertEquals(0, ok(call(admin, "GET", list, null)).get("total").asInt());
        // A cleanup by connector without resultsToKeep is refused with 400.
        assertEquals(400, call(admin, "POST", "/syncStatus/cleanup?connectorUID=" + uid, null).statusCode());
        assertEquals(403, call(login("user"), "GET", "/syncStatus", null).statusCode());
    }

    @Test
    void runningSyncIsCancelled() throws Exception {
        final HttpClient admin = login("admin");
        // A separate server is used so that the failures queued on it do not reach the shared
        // server used by other tests. It is stopped in finally even when an assertion fails.
        final EntraIdServer throttling = EntraIdServer.start(0);
        try {
            final String uid = createConnector(admin, "CLIENT_CREDENTIALS", throttling);
            for (int i = 0; i < 5; i++) {
                // Queues five 429 (Too Many Requests) failures on this server before the sync
                // starts; the test then waits for RUNNING and cancels.
                throttling.failNext(429);
            }

            final JsonNode running = waitForSync(admin, ok(call(admin, "POST", "/connector/" + uid + "/sync?simulate=true", null)), "RUNNING");
            // cancelUrl is taken from the running task, and the reply is polled until CANCELLED.
            final JsonNode cancelled = waitForSync(admin, ok(call(admin, "POST", running.get("cancelUrl").asText(), null)), "CANCELLED");

            assertTrue(cancelled.get("result").get("simulate").asBoolean());
            // Once cancelled, the task no longer offers refreshUrl.
            assertFalse(ok(call(admin, "GET", running.get("refreshUrl").asText(), null)).has("refreshUrl"));
        } finally {
            throttling.stop();
        }
    }

    @Test
    void connectorIsAuthorizedThroughTheAuthorizationCodeCallback() throws Exception {
        final HttpClient admin = login("admin");
        final String uid = createConnector(admin, "AUTHORIZATION_CODE", entra);
        // A connector using the authorization code grant needs authorization first, and a sync
        // before that is refused with 409.
        assertTrue(findConnector(admin, uid).get("authorizationRequired").asBoolean());
        assertEquals(409, call(admin, "POST", "/connector/" + uid + "/sync", null).statusCode());

        final String authorizationUrl = ok(call(admin, "GET", "/connector/" + uid + "/authorizationUrl", null)).asText();
        assertTrue(authorizationUrl.startsWith(entra.getBaseUrl()), authorizationUrl);
        // The authorization server answers with a redirect to the host's OAuth callback, and that
        // redirect's target is the callback used below.
        final String callback = authorize(authorizationUrl);
        assertTrue(callback.startsWith(baseUrl + REST + "/oauth/callback?"), callback);

        // The state value is replaced with the connector uid, so the callback carries a state the
        // host did not issue. It is refused with 400, and the connector still needs authorization.
        final String outsidersCallback = authorize(authorizationUrl.replaceAll("state=[^&]*", "state=" + uid));
        assertEquals(400, call(admin, "GET", outsidersCallback.substring(baseUrl.length()), null).statusCode());
        assertTrue(findConnector(admin, uid).get("authorizationRequired").asBoolean());
        // The genuine callback without a session gives 401. The same callback with the admin
        // session succeeds and clears authorizationRequired.
        assertEquals(401, call(HttpClient.newHttpClient(), "GET", callback.substring(baseUrl.length()), null).statusCode());
        ok(call(admin, "GET", callback.substring(baseUrl.length()), null));
        assertFalse(findConnector(admin, uid).get("authorizationRequired").asBoolean());
        // A callback that carries an error_description is refused with 400.
        assertEquals(400, call(admin, "GET", "/oauth/callback?state=" + uid + "&error_description=" + URLEncoder.encode("denied", StandardCharsets.UTF_8),
                null).statusCode());
    }

    /** @return the callback URL that the authorization server sends the browser to */
    private static String authorize(final String authorizationUrl) throws Exception {
        // A client from newHttpClient does not follow redirects, so the Location header of the
        // first reply is read directly. orElseThrow fails when there is none.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authorizationUrl)).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
    }

    @Test
    void syncStatusDiffShowsTheChangesOfAnUpdatedUser() throws Exception {
        // Both users are built locally for username "jdoe" in directory 1, and the UPDATED result
        // is posted as JSON; nothing is synced.
        final AtlasUserReference reference = AtlasUserReference.byUsername("jdoe", 1);
        final AtlasUser initial = AtlasUser.builder().findBy(reference).in(1)
                .with("ATTR_EMAIL", "old@example.com").with("ATTR_GROUPS", "a", "b").with("aliases", "x", "y").build();
        final AtlasUser resulting = AtlasUser.builder().findBy(reference).in(1)
                .with("ATTR_EMAIL", "new@example.com").with("ATTR_GROUPS", "b", "c").with("aliases", "x").with("department", "Sales").build();
        final AtlasUserResult result = AtlasUserResult.builder(reference).operation(AtlasUserResult.Operation.UPDATED)
                .inputUser(resulting).initialUser(initial).resultingUser(resulting).build();

        // The body is the JSON form of a SyncUserResult created from the result above.
        final JsonNode diff = ok(call(login("admin"), "POST", "/usersync/syncStatusDiff", JSONUtil.asJson(SyncUserResult.create(null, result))));

        final List<String> entries = new ArrayList<>();
        diff.get("diff").forEach(entry -> entries.add(String.join("|", entry.get("key").asText(), entry.get("op").asText(),
                entry.get("style").asText(), entry.get("added").asText(), entry.get("removed").asText(), entry.get("unchanged").asText())));
        // Traced: the email was replaced; the groups gained c, lost a and kept b; aliases lost y
        // and kept x; department was added with Sales. ATTR_EMAIL and ATTR_GROUPS appear under the
        // labels Email and Groups, and the other keys keep their own names.
        assertEquals(List.of("Email|replace|moved|new@example.com|old@example.com|",
                "Groups|ADDED and REMOVED|new|c|a|b",
                "aliases|REMOVED|removed||y|x",
                "department|add|success|Sales||"), entries);
        // The initial user is also returned, as a list of entries that starts with Email.
        assertEquals("Email", diff.get("initialUser").get(0).get("key").asText());
    }

    @Test
    void syncStatusDiffRefusesABodyThatIsNoSyncUserResult() throws Exception {
        // A body that is not JSON is refused with 400.
        assertEquals(400, call(login("admin"), "POST", "/usersync/syncStatusDiff", "no result").statusCode());
    }
}
