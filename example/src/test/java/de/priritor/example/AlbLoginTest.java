/*
 * Tests the ALB login end to end over HTTP against a Jira ExampleHost that runs on a free port
 * with an in-memory database. Token headers are signed by an AlbServer, whose key URL reaches
 * AlbJwtUtils through a system property. Before each test, the licence is reset and the
 * configuration is rewritten from the empty one, so changes made by one test do not carry into the
 * next. Each check sends a page request with headers from a cookie-keeping client, then probes
 * that client's session with whoIsLoggedIn.
 */
package de.priritor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.BeforeUserAuthenticate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.albauth.AlbAuthenticationConfiguration;
import de.priritor.albauth.AlbAuthenticationService;
import de.priritor.albauth.AlbJwtUtils;
import de.priritor.stubs.alb.AlbServer;
import de.priritor.stubs.entra.EntraIdServer;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The ALB login in front of the running example host (Jira): tokens from the ALB stand-in, the licence set by the test.
 * Who is logged in shows in an admin-only REST call: 200 for admin, 403 for another user, 401 for no one.
 */
class AlbLoginTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Matches the /secure/.* pattern that configure sets, and the host serves nothing there. A
     * request that gets past the login therefore answers 404, which the tests read as "let
     * through".
     */
    private static final String PAGE = "/secure/Dashboard.jspa";
    private static final String LOGOUT_TARGET = "https://idp.example/logout";

    private static AnnotationConfigApplicationContext context;
    private static Server server;
    private static AlbServer alb;
    private static String baseUrl;
    /**
     * Filled by event listeners on server threads, hence the thread-safe list. It is never
     * cleared, so tests either look for an entry or take the last one.
     */
    private static final List<String> beforeAuthenticate = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startHost() throws Exception {
        alb = AlbServer.start(0);
        System.setProperty(AlbJwtUtils.PUBLIC_KEY_URL_PROPERTY, alb.getKeyUrlPattern());
        final int port;
        // Binding port 0 and closing the socket picks a free port. The port is needed before
        // startServer because the base URL is fixed when the context is created.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        baseUrl = "http://localhost:" + port;
        // A random database name gives each run its own in-memory HSQLDB.
        context = ExampleHost.createContext("jira", baseUrl, "jdbc:hsqldb:mem:alb" + UUID.randomUUID());
        server = ExampleHost.startServer(context, port);
        context.getBean(EventPublisher.class).register(new BeforeAuthenticateListener());
    }

    public static class BeforeAuthenticateListener {
        @EventListener
        public void onBeforeUserAuthenticate(final BeforeUserAuthenticate event) {
            beforeAuthenticate.add(event.getUsername());
        }
    }

    @AfterAll
    static void stopHost() throws Exception {
        // Cleared so that later test classes in the same JVM do not see the key URL; the host is
        // then stopped in the reverse order of its start.
        System.clearProperty(AlbJwtUtils.PUBLIC_KEY_URL_PROPERTY);
        server.stop();
        context.close();
        alb.stop();
    }

    @BeforeEach
    void licensedWithErrorPage() throws Exception {
        // Restores a valid licence, because
        // unlicensedLoginIsSkippedAndTheRequestGoesOnUnauthenticated removes it, and then writes
        // the default configuration.
        context.getBean(PluginLicenseManager.class).setLicense(new PluginLicense(false, false, null, "SEN-1"));
        configure(config -> { });
    }

    /** The stand-in's issuer and signer, the page and the login URL authenticated, error page and logout redirect on. */
    private static void configure(final Consumer<ObjectNode> changes) throws Exception {
        final AlbAuthenticationService service = context.getBean(AlbAuthenticationService.class);
        // The empty configuration is turned into a JSON tree so that a test can set any field by
        // its name before it is converted back into the typed configuration.
        final ObjectNode config = MAPPER.valueToTree(service.emptyConfig());
        config.put("issuerUrl", alb.getIssuer()).put("arn", alb.getSignerArn()).put("showErrorPage", true)
                .put("redirectOnLogout", true).put("redirectTargetOnLogout", LOGOUT_TARGET)
                .set("injectAuthenticationUrls", MAPPER.valueToTree(List.of("/secure/.*")));
        changes.accept(config);
        service.update(MAPPER.treeToValue(config, AlbAuthenticationConfiguration.class), null, null, null);
    }

    private static HttpClient client() {
        // Each client has its own cookie store, so each one acts as a separate browser with its
        // own session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpResponse<String> get(final HttpClient client, final String path, final Map<String, String> headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path));
        headers.forEach(request::header);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, String> alb(final String upn, final Object... claims) {
        // Claims come as name-value pairs after upn, which is also used as sub. For example,
        // alb("admin", "ial", "1") signs upn=admin, sub=admin and ial=1. A later pair may override
        // upn or sub.
        final Map<String, Object> all = new HashMap<>(Map.of("upn", upn, "sub", upn));
        for (int i = 0; i < claims.length; i += 2) {
            all.put((String) claims[i], claims[i + 1]);
        }
        return alb.headers(all);
    }

    private static int whoIsLoggedIn(final HttpClient client) throws Exception {
        // Sends only the client's cookies and no token headers, so the status shows what the
        // earlier request left in the session.
        return get(client, "/rest/usersync/1.0/directory", Map.of()).statusCode();
    }

    private static void assertRefused(final Map<String, String> headers, final String message) throws Exception {
        // A fresh client is used, so the final 401 proves that the refused request created no
        // login.
        final HttpClient client = client();
        final HttpResponse<String> response = get(client, PAGE, headers);
        assertEquals(403, response.statusCode(), response.body());
        assertTrue(response.body().contains("<h1>Login failed</h1>") && response.body().contains(message), response.body());
        assertEquals(401, whoIsLoggedIn(client));
    }

    @Test
    void unlicensedLoginIsSkippedAndTheRequestGoesOnUnauthenticated() throws Exception {
        // Without a licence the request passes through untouched: it reaches the page's 404 and
        // leaves no session user.
        context.getBean(PluginLicenseManager.class).setLicense(null);
        final HttpClient client = client();
        assertEquals(404, get(client, PAGE, alb("admin")).statusCode());
        assertEquals(401, whoIsLoggedIn(client));
    }

    @Test
    void signedTokenLogsTheUserInForTheNextRequests() throws Exception {
        final HttpClient client = client();
        // The first request logs admin in through the token and fires BeforeUserAuthenticate. The
        // request after it, without headers, still reaches the page through the session.
        assertEquals(404, get(client, PAGE, alb("admin")).statusCode());
        assertEquals(200, whoIsLoggedIn(client));
        assertTrue(beforeAuthenticate.contains("admin"));
        assertEquals(404, get(client, PAGE, Map.of()).statusCode());

        // On the login URL the filter redirects to os_destination resolved against the base URL,
        // but a destination outside the base URL sends the user to the base URL's root instead.
        final HttpResponse<String> login = get(client(), "/login.jsp?os_destination=/browse/ABC-1", alb("user"));
        assertEquals(302, login.statusCode());
        assertEquals(baseUrl + "/browse/ABC-1", login.headers().firstValue("Location").orElseThrow());
        assertEquals(baseUrl + "/", get(client(), "/login.jsp?os_destination=https://evil.example/", alb("user"))
                .headers().firstValue("Location").orElseThrow());
    }

    @Test
    void invalidTokensAndUsersAreRefusedWithTheErrorPage() throws Exception {
        // A second AlbServer is given the first one's key id. Its tokens fail verification because
        // the host fetches keys from the first server.
        final AlbServer otherKey = AlbServer.start(0, alb.getKid());
        try {
            assertRefused(otherKey.headers(Map.of("upn", "admin")), "OIDC data token verification failed");
        } finally {
            otherKey.stop();
        }
        assertRefused(alb("admin", "iss", "https://other.example/issuer"), "OIDC data token verification failed");
        // Same user, but a different signer ARN in the token.
        assertRefused(alb("admin", "signer", alb.getSignerArn().replace("123456789012", "210987654321")), "OIDC data token verification failed");
        // With no headers at all, the access token header is missing.
        assertRefused(Map.of(), "No content in header x-amzn-oidc-accesstoken");
        assertRefused(alb("nobody"), "User nobody not found");

        // An inactive user is added straight into the host's first directory.
        final InMemoryCrowd crowd = context.getBean(InMemoryCrowd.class);
        final Directory directory = crowd.getCrowdDirectoryService().findAllDirectories().get(0);
        final UserTemplateWithAttributes inactive = new UserTemplateWithAttributes("former", directory.getId());
        inactive.setActive(false);
        crowd.addUserToDirectory(directory.getId(), inactive);
        assertRefused(alb("former"), "User former is inactive");

        configure(config -> config.put("checkIal", true).put("ialLevel", 2));
        assertRefused(alb("admin", "ial", "1"), "Retrieved ial is smaller than configured value");
        configure(config -> config.set("allowedIpRanges", MAPPER.valueToTree(List.of("10.0.0.0/8"))));
        assertRefused(alb("admin"), "is not in allowed ranges");

        // With the error page off, a refused request (here one without headers) goes on to the
        // page's 404 instead of answering 403.
        configure(config -> config.put("showErrorPage", false));
        assertEquals(404, get(client(), PAGE, Map.of()).statusCode());
    }

    @Test
    void theUserIsTheOneOfTheSignedDataToken() throws Exception {
        // The data token names user while the access token names admin. The probe's 403 shows that
        // user, not admin, got the session.
        final Map<String, String> headers = new HashMap<>(alb("user"));
        headers.put("x-amzn-oidc-accesstoken", alb("admin").get("x-amzn-oidc-accesstoken"));
        final HttpClient client = client();
        assertEquals(404, get(client, PAGE, headers).statusCode());
        assertEquals(403, whoIsLoggedIn(client));

        // With tokenHeaderName set, x-amzn-oidc-identity must agree with the data token: admin's
        // own headers log in, while identity "admin" next to user's data token is refused.
        configure(config -> config.put("tokenHeaderName", "x-amzn-oidc-identity"));
        final HttpClient identity = client();
        assertEquals(404, get(identity, PAGE, alb("admin")).statusCode());
        assertEquals(200, whoIsLoggedIn(identity));
        headers.put("x-amzn-oidc-identity", "admin");
        assertRefused(headers, "Header x-amzn-oidc-identity does not match the OIDC data token");
    }

    @Test
    void aSessionFromBeforeTheLoginGetsANewId() throws Exception {
        final CookieManager cookies = new CookieManager();
        final HttpClient other = HttpClient.newBuilder().cookieHandler(cookies).build();
        get(other, PAGE, alb("user"));
        final Map<String, String> headers = new HashMap<>(alb("admin"));
        // Sends the cookie that the earlier request stored to the login URL, from a client with no
        // cookie store of its own.
        headers.put("Cookie", cookies.getCookieStore().getCookies().get(0).toString());
        assertEquals(302, get(HttpClient.newHttpClient(), "/login.jsp", headers).statusCode());
        // The old session id no longer carries any login, neither user's nor admin's, so the login
        // did not keep that id.
        assertEquals(401, whoIsLoggedIn(other));
    }

    @Test
    void skipHeaderAndUrlsOutsideThePatternsAreNotLoggedIn() throws Exception {
        final HttpClient skipped = client();
        final Map<String, String> headers = new HashMap<>(alb("admin"));
        // The nosso header skips the login even though the token is valid.
        headers.put("nosso", "true");
        assertEquals(404, get(skipped, PAGE, headers).statusCode());
        assertEquals(401, whoIsLoggedIn(skipped));

        final HttpClient outside = client();
        assertEquals(404, get(outside, "/browse/ABC-1", alb("admin")).statusCode());
        // Neither /browse/ABC-1 nor /secure/style.css leaves a login, even though the CSS path
        // matches the configured pattern.
        assertEquals(404, get(outside, "/secure/style.css", alb("admin")).statusCode());
        assertEquals(401, whoIsLoggedIn(outside));
    }

    @Test
    void logoutAndServiceDeskLogoutRedirectToTheTarget() throws Exception {
        final HttpClient client = client();
        get(client, PAGE, alb("admin"));
        // Jira's logout URL redirects straight to the configured target and ends the session.
        final HttpResponse<String> logout = get(client, "/secure/Logout!default.jspa", Map.of());
        assertEquals(302, logout.statusCode());
        assertEquals(LOGOUT_TARGET, logout.headers().firstValue("Location").orElseThrow());
        assertEquals(401, whoIsLoggedIn(client));

        get(client, PAGE, alb("admin"));
        // The service desk logout has no page here, so it answers 404; the redirect to the target
        // comes on the next request instead.
        assertEquals(404, get(client, "/servicedesk/customer/user/logout", Map.of()).statusCode());
        final HttpResponse<String> step2 = get(client, PAGE, Map.of());
        assertEquals(302, step2.statusCode());
        assertEquals(LOGOUT_TARGET, step2.headers().firstValue("Location").orElseThrow());
        assertEquals(401, whoIsLoggedIn(client));
    }

    @Test
    void userIsCreatedThroughUserSyncBeforeTheLogin() throws Exception {
        final EntraIdServer entra = EntraIdServer.start(0);
        try {
            final String connector = createEntraIdConnector(entra);
            configure(config -> config.put("updateWithUserSync", true).put("userSyncConnectorUID", connector));
            final HttpClient client = client();
            // With user sync on, the account is fetched through the EntraIdServer connector and
            // created before authentication. It is not an administrator, hence the 403.
            assertEquals(404, get(client, PAGE, alb("lee.gu@example.com", "oid", "11111111-aaaa-4aaa-8aaa-000000000003")).statusCode());
            assertEquals(403, whoIsLoggedIn(client));
            // The created username is taken from the last BeforeUserAuthenticate event rather than
            // from the upn.
            final String username = beforeAuthenticate.get(beforeAuthenticate.size() - 1);
            assertEquals("Lee Gu", context.getBean(InMemoryCrowd.class).getUser(username).getDisplayName());
        } finally {
            entra.stop();
        }
    }

    private static String createEntraIdConnector(final EntraIdServer entra) throws Exception {
        // Logs admin in through the ALB headers so that this client's session may call the admin
        // REST API. It then creates a directory and a connector bound to it, with both endpoints
        // on the EntraIdServer.
        final HttpClient admin = client();
        get(admin, PAGE, alb("admin"));
        final String rest = "/rest/usersync/1.0";
        final JsonNode directory = MAPPER.readTree(send(admin, "POST", rest + "/directory", "{\"name\":\"Entra ID\"}"));
        final ObjectNode configuration = MAPPER.createObjectNode()
                .put("name", "Entra ID")
                .put("directoryId", directory.get("id").asLong())
                .put("grantType", "CLIENT_CREDENTIALS")
                .put("azureEndpoint", entra.getBaseUrl())
                .put("graphEndpoint", entra.getBaseUrl())
                .put("directoryTenantId", "7f3c2a1e-0b6d-4c59-9e8a-1d2f3a4b5c6d")
                .put("clientId", "5e1b7c9a-3f2d-4e8a-b6c1-0a9d8e7f6c5b")
                .put("clientSecret", "stub-secret");
        final ObjectNode connector = MAPPER.createObjectNode()
                .put("configurationClass", "de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl")
                .set("configuration", configuration);
        return MAPPER.readTree(send(admin, "POST", rest + "/connector", connector.toString())).get("uniqueId").asText();
    }

    private static String send(final HttpClient client, final String method, final String path, final String json) throws Exception {
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, with the response body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
