/*
 * Exercises the app's configuration REST resource and its admin page on one example host, which is
 * started once for the whole class. Startup also starts a local Entra ID server and creates a
 * connector through the UserSync REST API that points at it. The support information and connector
 * fragment tests depend on that connector. The fields host, entra and connectorUid are shared by
 * every test, and so is the host's database. A configuration saved or a consent level set by one
 * test therefore stays in place for the tests that run after it. Each test logs in on its own,
 * sends JSON through call and reads the reply through json.
 */
package de.priritor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.reconfigure.providers.AnalyticsProviderImpl;
import de.priritor.stubs.entra.EntraIdServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration REST resource and the admin page of the ALB app on the running example host (Jira).
 */
class ReconfigureRestTest {
    /**
     * Base path of the reconfigure resource; every endpoint adds its own segment and then the UI
     * path.
     */
    private static final String REST = "/rest/usersync/1.0/reconfigure";
    private static final String ADMIN_PAGE = "/plugins/servlet/albauth";
    /**
     * UI path segment that selects the app in every reconfigure call; the same string is expected
     * back as pluginFamily in the analytics preview and on the admin page.
     */
    private static final String UI = "albauth";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static RunningHost host;
    private static EntraIdServer entra;
    /**
     * uniqueId of the connector created in startHost; the fragment and connector validation tests
     * address it.
     */
    private static String connectorUid;

    @BeforeAll
    static void startHost() throws Exception {
        host = RunningHost.start("jira");
        entra = EntraIdServer.start(0);
        // The connector must exist before any test runs, because the support information test
        // expects it as the first sync configuration.
        connectorUid = createEntraIdConnector(host.login("admin"));
    }

    @AfterAll
    static void stopHost() throws Exception {
        // The Entra ID server is stopped before the host is closed.
        entra.stop();
        host.close();
    }

    /**
     * A client with its own empty cookie store that never logs in; it is used for the anonymous
     * requests.
     */
    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * body is sent through toString, so a JsonNode goes out as JSON and a String goes out
     * unchanged, which lets a test send the malformed "{not json"; null sends no body. Every
     * method, GET included, carries the JSON content type.
     */
    private static HttpResponse<String> call(final HttpClient client, final String method, final String path, final Object body) throws Exception {
        return host.send(client, method, path, body == null ? null : body.toString(), "Content-Type", "application/json");
    }

    /**
     * The status is asserted first, with the body as the failure message; only then is the body
     * parsed, so a non-JSON body with the expected status fails in readTree.
     */
    private static JsonNode json(final int status, final HttpResponse<String> response) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    /**
     * A validation result keeps one entry per field under "map", each with a "valid" flag. A key
     * absent from the map makes get return null and the call throw NullPointerException, so only
     * keys the result reports can be checked.
     */
    private static boolean invalid(final JsonNode validationResult, final String key) {
        return !validationResult.get("map").get(key).get("valid").asBoolean();
    }

    private static String createEntraIdConnector(final HttpClient admin) throws Exception {
        // A connector configuration needs a directoryId, so a directory is created first and its
        // id is read from the reply.
        final long directoryId = json(200, call(admin, "POST", "/rest/usersync/1.0/directory", "{\"name\":\"Entra ID\"}")).get("id").asLong();
        // Both endpoint fields take the local server's base URL, so the connector's token and
        // graph requests reach that server.
        final ObjectNode configuration = MAPPER.createObjectNode().put("name", "Entra ID").put("directoryId", directoryId)
                .put("grantType", "CLIENT_CREDENTIALS").put("azureEndpoint", entra.getBaseUrl()).put("graphEndpoint", entra.getBaseUrl())
                .put("directoryTenantId", "7f3c2a1e-0b6d-4c59-9e8a-1d2f3a4b5c6d").put("clientId", "5e1b7c9a-3f2d-4e8a-b6c1-0a9d8e7f6c5b")
                .put("clientSecret", "stub-secret");
        // configurationClass selects the connector type by a fully qualified class name; the
        // configuration object is nested under "configuration".
        final ObjectNode connector = MAPPER.createObjectNode()
                .put("configurationClass", "de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl").set("configuration", configuration);
        return json(200, call(admin, "POST", "/rest/usersync/1.0/connector", connector)).get("uniqueId").asText();
    }

    @Test
    void configurationIsReadValidatedAndSaved() throws Exception {
        final HttpClient admin = host.login("admin");
        // On a host whose configuration has never been saved, this returns the defaults. The cast
        // is there because the copies made below must accept put and set.
        final ObjectNode empty = (ObjectNode) json(200, call(admin, "GET", REST + "/config/" + UI, null));
        assertEquals("x-amzn-oidc-accesstoken", empty.get("tokenHeaderName").asText());
        // The frontend DTO bundles config, validationResult, defaults and backendState. Its config
        // must equal what the plain config endpoint returns.
        final JsonNode dto = json(200, call(admin, "GET", REST + "/frontenddto/" + UI, null));
        assertEquals(empty, dto.get("config"));
        // The defaults do not validate on their own, because issuerUrl is reported invalid.
        assertTrue(invalid(dto.get("validationResult"), "issuerUrl"));
        assertTrue(dto.get("defaults").has("noInjectUrls") && dto.get("backendState").has("connectorDescriptions"));

        // deepCopy keeps empty unchanged so that good can also start from the defaults. Each value
        // set here is expected to fail: an empty header name, and ialLevel 4 with checkIal turned
        // on.
        final ObjectNode bad = empty.deepCopy().put("tokenHeaderName", "").put("checkIal", true).put("ialLevel", 4);
        // Not a valid IPv4 range, since the last octet 300 is above 255.
        bad.set("allowedIpRanges", MAPPER.valueToTree(List.of("10.0.0.300/8")));
        // A regular expression with an unclosed group, so it does not compile.
        bad.set("injectAuthenticationUrls", MAPPER.valueToTree(List.of("/secure/(.*")));
        final JsonNode badResult = json(200, call(admin, "POST", REST + "/validate/" + UI, bad));
        // The key is passed as the assertion message, so a failure names the field that was
        // accepted.
        for (final String key : List.of("tokenHeaderName", "allowedIpRanges", "injectAuthenticationUrls", "ialLevel")) {
            assertTrue(invalid(badResult, key), key);
        }
        // The defaults with only issuerUrl and arn added validate as a whole.
        final ObjectNode good = empty.deepCopy().put("issuerUrl", "https://idp.example").put("arn", "arn:aws:elasticloadbalancing:eu-west-1:1:loadbalancer/app/a/b");
        assertTrue(json(200, call(admin, "POST", REST + "/validate/" + UI, good)).get("valid").asBoolean());
        // A body that is not JSON gets a 400 rather than a validation result.
        assertEquals(400, call(admin, "POST", REST + "/validate/" + UI, "{not json").statusCode());

        // Saving an invalid configuration is refused with 409, and the validation result is the
        // top-level reply. A successful PUT nests it under validationResult instead.
        assertFalse(json(409, call(admin, "PUT", REST + "/config/" + UI, bad)).get("valid").asBoolean());
        // The audit entry is written to standard error, so System.err is swapped for a buffer
        // during the successful save only. The finally block restores it even when the assertion
        // fails, so later tests do not write into the buffer.
        final PrintStream err = System.err;
        final ByteArrayOutputStream auditLog = new ByteArrayOutputStream();
        System.setErr(new PrintStream(auditLog, true, StandardCharsets.UTF_8));
        try {
            assertTrue(json(200, call(admin, "PUT", REST + "/config/" + UI, good)).get("validationResult").get("valid").asBoolean());
        } finally {
            System.setErr(err);
        }
        final String audit = auditLog.toString(StandardCharsets.UTF_8);
        // The audit entry must name the acting user and hold a change entry whose path is
        // /issuerUrl.
        assertTrue(audit.contains("Configuration updated by admin") && audit.contains("\"path\":\"/issuerUrl\""), audit);
        // Round trip: the stored configuration equals exactly what was saved.
        assertEquals(good, json(200, call(admin, "GET", REST + "/config/" + UI, null)));
    }

    @Test
    void heartbeatSupportInformationAndImprovementData() throws Exception {
        final HttpClient admin = host.login("admin");
        // The heartbeat reports whether the host is in read-only mode, along with the build
        // timestamp and a hash of the frontend definition.
        final JsonNode heartbeat = json(200, call(admin, "GET", REST + "/heartbeat/" + UI, null));
        assertFalse(heartbeat.get("mutableApplicationInformation").get("readOnlyMode").asBoolean());
        assertTrue(heartbeat.has("appBuildTimestamp") && heartbeat.has("frontendDefinitionHashcode"), heartbeat.toString());

        // The raw response is kept so its text can be searched: the client secret given when the
        // connector was created must not appear anywhere in the support information.
        final HttpResponse<String> support = call(admin, "GET", REST + "/supportinformation/" + UI, null);
        final JsonNode info = json(200, support);
        assertFalse(support.body().contains("stub-secret"));
        // This host has only the connector from startHost, so it is entry 0.
        assertEquals("Entra ID", info.get("userSyncConfiguration").get(0).get("configuration").get("name").asText());
        assertEquals("jira", info.get("appInfo").get("platformId").asText());
        assertTrue(info.has("newConfig") && info.get("appInfo").has("license") && info.get("systemInfo").has("javaVersion"));

        final String improvement = REST + "/improvementData/" + UI;
        // With no consent level stored and no preview parameter, the body is JSON null, so
        // toString yields "null".
        assertEquals("null", json(200, call(admin, "GET", improvement, null)).toString());
        // A preview at consent level 0 returns a text message instead of data.
        assertEquals("No analytics sent", json(200, call(admin, "GET", improvement + "?previewConsentLevel=0", null)).asText());
        final JsonNode preview = json(200, call(admin, "GET", improvement + "?previewConsentLevel=2", null));
        assertEquals("albauth", preview.get("pluginFamily").asText());
        // At level 2 the feature data includes checkIal but leaves out issuerUrl.
        assertTrue(preview.get("configFeatures").has("checkIal") && !preview.get("configFeatures").has("issuerUrl"));
        // Stores consent level 1 directly in the global plugin settings, without a REST call. The
        // next GET reports level 1 with configFeatures null. The setting stays for later tests on
        // this shared host.
        host.context.getBean(PluginSettingsFactory.class).createGlobalSettings().put(AnalyticsProviderImpl.CONSENT_LEVEL_KEY, "1");
        final JsonNode consented = json(200, call(admin, "GET", improvement, null));
        assertEquals(1, consented.get("consentLevel").asInt());
        assertTrue(consented.get("configFeatures").isNull());
    }

    @Test
    void connectorFragmentIsServedAndItsStateValidated() throws Exception {
        final HttpClient admin = host.login("admin");
        // The fragment's state carries the uniqueId of the connector it was requested for.
        final JsonNode fragment = json(200, call(admin, "GET", REST + "/frontenddefinitionfragment/" + UI + "/" + connectorUid, null));
        assertEquals(connectorUid, fragment.get("state").get("uniqueId").asText());
        assertEquals(404, call(admin, "GET", REST + "/frontenddefinitionfragment/" + UI + "/unknown", null).statusCode());

        final String validate = REST + "/validate/" + UI + "/userSyncConnector";
        // An identifier with a domain part validates, while the bare "lee" is reported invalid
        // under "identifier".
        assertTrue(json(200, call(admin, "POST", validate, "{\"uniqueId\":\"" + connectorUid + "\",\"identifier\":\"lee@example.com\"}")).get("valid").asBoolean());
        assertTrue(invalid(json(200, call(admin, "POST", validate, "{\"uniqueId\":\"" + connectorUid + "\",\"identifier\":\"lee\"}")), "identifier"));
        // An unknown connector is reported as an invalid uniqueId in the validation result, not as
        // a 404.
        assertTrue(invalid(json(200, call(admin, "POST", validate, "{\"uniqueId\":\"unknown\"}")), "uniqueId"));
        // A validation target other than userSyncConnector gives 404.
        assertEquals(404, call(admin, "POST", REST + "/validate/" + UI + "/elsewhere", "{}").statusCode());
    }

    @Test
    void onlyTheSystemAdminGetsIn() throws Exception {
        // No session gives 401. A logged-in user who is not an admin gets 403 for reading and for
        // writing.
        assertEquals(401, call(client(), "GET", REST + "/config/" + UI, null).statusCode());
        final HttpClient user = host.login("user");
        assertEquals(403, call(user, "GET", REST + "/config/" + UI, null).statusCode());
        assertEquals(403, call(user, "PUT", REST + "/config/" + UI, "{}").statusCode());

        final HttpResponse<String> anonymousPage = call(client(), "GET", ADMIN_PAGE + "?mode=dev", null);
        // An anonymous request for the admin page is redirected to login. os_destination holds the
        // full, URL-encoded page URL, query string included.
        assertEquals(302, anonymousPage.statusCode());
        assertEquals(host.baseUrl + "/login?os_destination=" + URLEncoder.encode(host.baseUrl + ADMIN_PAGE + "?mode=dev", StandardCharsets.UTF_8),
                anonymousPage.headers().firstValue("Location").orElse(null));
        final HttpResponse<String> userPage = call(user, "GET", ADMIN_PAGE, null);
        assertEquals(403, userPage.statusCode());
        // A non-admin gets a 403 page that states the missing privileges.
        assertTrue(userPage.body().contains("You do not have the required privileges"));
    }

    @Test
    void adminPageCarriesTheViewAndTheDefinition() throws Exception {
        final HttpResponse<String> page = call(host.login("admin"), "GET", ADMIN_PAGE + "?mode=dev", null);
        assertEquals(200, page.statusCode());
        final String body = page.body();
        // The page carries the plugin family and the run mode taken from the mode query parameter.
        assertTrue(body.contains("<meta name=\"pluginFamily\" content=\"albauth\">") && body.contains("data-run-mode=\"dev\""), body);
        // The frontend definition is embedded as JSON in a meta attribute. Its quotes therefore
        // appear as &quot;, which is the form checked on the next line.
        assertTrue(body.contains("<meta name=\"reconfigureFrontendDefinition\" content=\"{"), body);
        // The definition contains the issuerUrl field and does not contain verifySignature.
        assertTrue(body.contains("&quot;path&quot;: &quot;issuerUrl&quot;") && !body.contains("verifySignature"), body);
        // An inline script loads the frontend DTO and saves through PUT on the config endpoint.
        assertTrue(body.contains("<script>") && body.contains("call('GET', 'frontenddto/' + uiPath)")
                && body.contains("call('PUT', 'config/' + uiPath, config)"), body);
    }
}
