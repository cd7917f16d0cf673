/*
 * Calls the SCIM user endpoints of SCIM connectors on one shared host, as an identity provider
 * would call them. It then reads the sync statuses that those calls leave in the host's
 * repository. Each test creates its own directory under a random name and its own connector, so
 * users and statuses do not mix between tests. Admin REST calls use the admin session from
 * startHost. SCIM calls use a new client with no cookies and are authenticated only by the
 * connector token in their headers.
 */
package de.priritor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SCIM provisioning into a SCIM connector of the running example host, as its identity provider does it.
 */
class ScimRestTest {
    private static final String REST = "/rest/usersync/1.0";
    private static final String TOKEN = "scim-test-token";
    /**
     * A header name and value pair that can be passed straight to scim as varargs.
     */
    private static final String[] BEARER = {"Authorization", "Bearer " + TOKEN};
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static RunningHost host;
    /**
     * Admin session shared by all tests for creating directories and connectors.
     */
    private static HttpClient admin;

    @BeforeAll
    static void startHost() throws Exception {
        host = RunningHost.start("jira");
        admin = host.login("admin");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    private static JsonNode json(final HttpResponse<String> response, final int status) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    /**
     * A null uid creates the connector with POST; otherwise PUT replaces the connector with that
     * uid. The name and token are written into the passed configuration itself, so the caller's
     * node changes too.
     */
    private static String saveConnector(final String uid, final ObjectNode configuration) throws Exception {
        final ObjectNode body = MAPPER.createObjectNode().put("configurationClass", "de.priritor.usersync.builtin.scim.ScimConnectorConfigurationImpl");
        body.set("configuration", configuration.put("name", "SCIM").put("token", TOKEN));
        return json(host.send(admin, uid == null ? "POST" : "PUT", REST + "/connector" + (uid == null ? "" : "/" + uid), body.toString(),
                "Content-Type", "application/json"), 200).get("uniqueId").asText();
    }

    /**
     * Each call creates a new directory whose name carries a random UUID, so directory names never
     * collide. With no arguments allowedIPs is an empty list, and the tests that use it still have
     * their requests served.
     */
    private static ObjectNode configuration(final String... allowedIPs) throws Exception {
        final long directoryId = json(host.send(admin, "POST", REST + "/directory", "{\"name\":\"SCIM " + UUID.randomUUID() + "\"}",
                "Content-Type", "application/json"), 200).get("id").asLong();
        final ObjectNode configuration = MAPPER.createObjectNode().put("directoryId", directoryId);
        configuration.set("allowedIPs", MAPPER.valueToTree(List.of(allowedIPs)));
        return configuration;
    }

    private static HttpResponse<String> scim(final String uid, final String method, final String path, final String body,
                                             final String... headers) throws Exception {
        // Content-Type is put first and the caller's headers follow it. path is appended to
        // /v2/Users: "" addresses the collection, "/id" one user and "?filter=..." a query. A new
        // client per call means no cookie carries over.
        final String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = "application/scim+json";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return host.send(HttpClient.newHttpClient(), method, REST + "/scim/" + uid + "/v2/Users" + path, body, all);
    }

    /**
     * Builds a SCIM core user in which externalId is "ext-" plus the name; the connector answers
     * with that value as the user's id. The values are not JSON-escaped, so callers pass plain
     * names.
     */
    private static String user(final String name, final String displayName, final String group) {
        return "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"externalId\":\"ext-" + name + "\",\"userName\":\"" + name
                + "\",\"displayName\":\"" + displayName + "\",\"emails\":[{\"value\":\"" + name + "@example.com\",\"primary\":true}],"
                + "\"groups\":[{\"value\":\"" + group + "\"}],\"active\":true}";
    }

    private static String byUserName(final String name) {
        // For example, "bob" gives the encoded expression userName eq "bob".
        return "?filter=" + URLEncoder.encode("userName eq \"" + name + "\"", StandardCharsets.UTF_8);
    }

    private static List<? extends SyncStatus> statuses(final String uid) {
        // The tests expect the newest status first.
        return host.context.getBean(SyncStatusRepository.class).getAllForConnector(uid, 0, -1);
    }

    @Test
    void usersAreCreatedReadReplacedDeactivatedAndDeleted() throws Exception {
        final String uid = saveConnector(null, configuration("127.0.0.1"));

        // Creating a user answers 201, and the id in the reply is the externalId.
        final JsonNode alice = json(scim(uid, "POST", "", user("alice", "Alice Smith", "scim-sales"), BEARER), 201);
        assertEquals("ext-alice", alice.get("id").asText());
        assertEquals("alice@example.com", alice.get("emails").get(0).get("value").asText());
        assertEquals("scim-sales", alice.get("groups").get(0).get("value").asText());
        json(scim(uid, "POST", "", user("bob", "Bob Jones", "scim-support"), BEARER), 201);

        assertEquals("Alice Smith", json(scim(uid, "GET", "/ext-alice", null, BEARER), 200).get("displayName").asText());
        final JsonNode found = json(scim(uid, "GET", byUserName("bob"), null, BEARER), 200);
        assertEquals(1, found.get("totalResults").asInt());
        assertEquals("ext-bob", found.get("Resources").get(0).get("id").asText());
        // A filter that matches nobody gives totalResults 0, not a 404.
        assertEquals(0, json(scim(uid, "GET", byUserName("carol"), null, BEARER), 200).get("totalResults").asInt());
        // Listing the collection without a filter is refused with 400 and scimType invalidFilter.
        assertEquals("invalidFilter", json(scim(uid, "GET", "", null, BEARER), 400).get("scimType").asText());

        assertEquals("Robert Jones", json(scim(uid, "PUT", "/ext-bob", user("bob", "Robert Jones", "scim-support"), BEARER), 200)
                .get("displayName").asText());
        // The PATCH replaces only active; the reply still shows the other attributes, such as
        // displayName.
        final JsonNode deactivated = json(scim(uid, "PATCH", "/ext-alice",
                "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[{\"op\":\"Replace\",\"path\":\"active\",\"value\":false}]}",
                BEARER), 200);
        assertFalse(deactivated.get("active").asBoolean());
        assertEquals("Alice Smith", deactivated.get("displayName").asText());

        assertEquals(204, scim(uid, "DELETE", "/ext-bob", null, BEARER).statusCode());
        // A deleted user gives 404 with a body in the SCIM error schema. Deleting it again gives
        // 404 as well.
        assertEquals("urn:ietf:params:scim:api:messages:2.0:Error", json(scim(uid, "GET", "/ext-bob", null, BEARER), 404).get("schemas").get(0).asText());
        assertEquals(404, scim(uid, "DELETE", "/ext-bob", null, BEARER).statusCode());

        // All requests of this test are counted in one status that is still LISTENING. Added is 2
        // (alice, bob), updated is 2 (the PUT of bob and the PATCH of alice), and deleted is 1,
        // because the second DELETE failed.
        final List<? extends SyncStatus> statuses = statuses(uid);
        assertEquals(1, statuses.size());
        assertEquals(Task.Status.LISTENING, statuses.get(0).getStatus());
        assertEquals(List.of(2, 2, 1), List.of(statuses.get(0).getAddedCount(), statuses.get(0).getUpdatedCount(), statuses.get(0).getDeletedCount()));
    }

    @Test
    void requestsWithoutTheTokenAreRefused() throws Exception {
        final String uid = saveConnector(null, configuration());
        // A wrong bearer token gives 401 with a SCIM error body whose status is the string "401".
        // No Authorization header also gives 401.
        assertEquals("401", json(scim(uid, "GET", byUserName("alice"), null, "Authorization", "Bearer wrong"), 401).get("status").asText());
        assertEquals(401, scim(uid, "GET", byUserName("alice"), null).statusCode());
        // An unknown connector gives 404 even with the right token.
        assertEquals(404, scim("no-connector", "GET", byUserName("alice"), null, BEARER).statusCode());
    }

    @Test
    void onlyAllowedAddressesAreServedAndTheRealAddressIsTakenOnlyBehindATrustedProxy() throws Exception {
        // basic auth with the token as password; only the IPv6 loopback address is allowed, the client calls from 127.0.0.1
        final ObjectNode configuration = configuration("::1").put("authMethod", "BASIC").put("reverseProxySupportEnabled", true)
                .put("realIpAddressHeaderName", "X-Real-IP");
        configuration.set("trustedReverseProxyIpAddresses", MAPPER.valueToTree(List.of("127.0.0.1")));
        final String uid = saveConnector(null, configuration);
        // Basic authentication with the token as the password; the user name here is "idp".
        final String[] basic = {"Authorization", "Basic " + Base64.getEncoder().encodeToString(("idp:" + TOKEN).getBytes(StandardCharsets.UTF_8))};

        assertEquals(403, scim(uid, "GET", byUserName("alice"), null, basic).statusCode());
        // From the trusted proxy the header's ::1 is taken as the real address. ::1 is allowed, so
        // the request gets 200.
        assertEquals(200, scim(uid, "GET", byUserName("alice"), null, basic[0], basic[1], "X-Real-IP", "::1").statusCode());
        // With authMethod BASIC, a bearer token is refused with 401 even from an allowed address.
        assertEquals(401, scim(uid, "GET", byUserName("alice"), null, BEARER[0], BEARER[1], "X-Real-IP", "::1").statusCode());

        configuration.set("trustedReverseProxyIpAddresses", MAPPER.valueToTree(List.of("::1")));
        saveConnector(uid, configuration);
        assertEquals(403, scim(uid, "GET", byUserName("alice"), null, basic[0], basic[1], "X-Real-IP", "::1").statusCode());
    }

    @Test
    void aStatusOlderThanTheMaximumAgeIsDoneAndTheNextOneListens() throws Exception {
        // With maxSyncResultAge 0, the status opened for dave is already past its maximum age when
        // erin arrives. It is closed as DONE with SUCCESS, and a new LISTENING status takes erin,
        // so each status has added 1.
        final String uid = saveConnector(null, configuration().put("maxSyncResultAge", 0));
        json(scim(uid, "POST", "", user("dave", "Dave Miller", "scim-sales"), BEARER), 201);
        json(scim(uid, "POST", "", user("erin", "Erin Clark", "scim-sales"), BEARER), 201);

        final List<? extends SyncStatus> statuses = statuses(uid);
        assertEquals(List.of(Task.Status.LISTENING, Task.Status.DONE), List.of(statuses.get(0).getStatus(), statuses.get(1).getStatus()));
        assertEquals(SyncStatus.Result.SUCCESS, statuses.get(1).getSyncStatusResult());
        assertEquals(1, statuses.get(0).getAddedCount());
    }
}
