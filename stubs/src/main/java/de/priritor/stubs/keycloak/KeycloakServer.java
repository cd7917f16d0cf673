// Stand-in for Keycloak: the token endpoint of a realm and the admin REST calls of KeycloakConnector (users, their groups, groups, members), served from a JSON data file.
package de.priritor.stubs.keycloak;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import de.priritor.stubs.StubServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configure a connector with baseUrl set to {@link #getBaseUrl()} and the realm of the data file.
 * <ul>
 * <li>{@code POST /realms/{realm}/protocol/openid-connect/token}: client_credentials of a client of the data file; the
 * access tokens are JWTs signed by this server with {@code iss}, {@code azp} (the client) and {@code exp}</li>
 * <li>{@code GET /admin/realms/{realm}/users} (first, max, username, exact), {@code /users/{id}},
 * {@code /users/{id}/groups} (first, max)</li>
 * <li>{@code GET /admin/realms/{realm}/groups} (first, max): the top-level groups with their subGroups;
 * {@code /groups/{id}/members} (first, max): the direct members</li>
 * </ul>
 * Users name their groups by path in "groups", as in a realm export.
 */
public final class KeycloakServer extends StubServer {

    private static final String DEFAULT_DATA = "/keycloak/data.json";
    private static final int DEFAULT_MAX = 100;

    private final JsonNode data;
    private final String realm;
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    // path -> group, every level of the tree
    private final Map<String, ObjectNode> groupsByPath = new LinkedHashMap<>();
    private final Algorithm algorithm;

    private KeycloakServer(final int port, final JsonNode data) throws IOException {
        this.data = data;
        this.realm = data.path("realm").asText();
        data.path("users").forEach(user -> users.put(user.path("id").asText(), (ObjectNode) user));
        data.path("groups").forEach(group -> addGroup((ObjectNode) group, ""));
        algorithm = rsa256();
        listen(port);
    }

    private void addGroup(final ObjectNode group, final String parentPath) {
        final String path = parentPath + "/" + group.path("name").asText();
        group.put("path", path);
        groupsByPath.put(path, group);
        group.withArray("subGroups").forEach(subGroup -> addGroup((ObjectNode) subGroup, path));
    }

    /**
     * Starts the server with the data file shipped in stubs; port 0 picks a free port.
     */
    @Nonnull
    public static KeycloakServer start(final int port) throws IOException {
        return start(port, null);
    }

    @Nonnull
    public static KeycloakServer start(final int port, @Nullable final Path dataFile) throws IOException {
        return new KeycloakServer(port, readData(dataFile, DEFAULT_DATA));
    }

    public static void main(final String[] args) throws IOException {
        final KeycloakServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Keycloak stand-in running at " + server.getBaseUrl() + " (baseUrl of the connector)");
        System.out.println("Realm: " + server.realm + ", clients: " + server.data.path("clients"));
    }

    @Override
    protected void answer(final HttpExchange exchange) throws IOException, HttpError {
        final List<String> path = path(exchange);
        if (path.equals(List.of("realms", realm, "protocol", "openid-connect", "token")) && "POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, token(exchange));
        } else if (path.size() > 3 && path.subList(0, 3).equals(List.of("admin", "realms", realm)) && "GET".equals(exchange.getRequestMethod())) {
            authenticate(exchange);
            send(exchange, 200, admin(path.subList(3, path.size()), query(exchange)));
        } else {
            throw error(404, path.contains("realms") && !path.contains(realm) ? "Realm does not exist" : "Unable to find matching target resource method");
        }
    }

    private ObjectNode token(final HttpExchange exchange) throws IOException, HttpError {
        final Map<String, String> form = form(exchange);
        final Credentials client = credentials(exchange, form);
        if (!isKnown(data, "secret", client)) {
            throw oauthError(401, "unauthorized_client", "Invalid client or Invalid client credentials");
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            throw oauthError(400, "unsupported_grant_type", "Unsupported grant_type");
        }
        final long lifetime = data.path("tokenLifetimeSeconds").asLong(300);
        final Instant now = Instant.now();
        final String token = JWT.create()
                .withJWTId(UUID.randomUUID().toString())
                .withIssuer(issuer())
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(lifetime))
                .withSubject("service-account-" + client.id())
                .withClaim("typ", "Bearer")
                .withClaim("azp", client.id())
                .sign(algorithm);
        return MAPPER.createObjectNode()
                .put("access_token", token)
                .put("expires_in", lifetime)
                .put("refresh_expires_in", 0)
                .put("token_type", "Bearer")
                .put("not-before-policy", 0)
                .put("scope", "profile email");
    }

    private String issuer() {
        return getBaseUrl() + "/realms/" + realm;
    }

    private void authenticate(final HttpExchange exchange) throws HttpError {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw error(401, "HTTP 401 Unauthorized");
        }
        try {
            // Any token this server signed passes, whichever client it was issued to. Keycloak
            // would also check the realm-management roles of the service account and answer 403
            // without them.
            JWT.require(algorithm).withIssuer(issuer()).build().verify(authorization.substring(7));
        } catch (final JWTVerificationException e) {
            throw error(401, "HTTP 401 Unauthorized");
        }
    }

    private JsonNode admin(final List<String> path, final Map<String, String> query) throws HttpError {
        final String resource = path.get(0);
        if (resource.equals("users") && path.size() == 1) {
            // Only username and exact narrow the list. Other query parameters of Keycloak's users
            // endpoint, such as search or email, are ignored and leave the list unfiltered.
            final String username = query.get("username");
            final boolean exact = Boolean.parseBoolean(query.get("exact"));
            return page(query, users.values().stream()
                    .filter(user -> username == null || (exact ? user.path("username").asText().equalsIgnoreCase(username)
                            : user.path("username").asText().toLowerCase().contains(username.toLowerCase())))
                    .map(this::renderUser));
        } else if (resource.equals("users") && path.size() <= 3) {
            final ObjectNode user = users.get(path.get(1));
            if (user == null) {
                throw error(404, "User not found");
            } else if (path.size() == 2) {
                return renderUser(user);
            } else if (path.get(2).equals("groups")) {
                final List<String> paths = StreamSupport.stream(user.path("groups").spliterator(), false).map(JsonNode::asText).collect(Collectors.toList());
                return page(query, groupsByPath.values().stream().filter(group -> paths.contains(group.path("path").asText()))
                        .map(group -> group.deepCopy().without("subGroups")));
            }
        } else if (resource.equals("groups") && path.size() == 1) {
            return page(query, groupsByPath.values().stream().filter(group -> group.path("path").asText().lastIndexOf('/') == 0));
        } else if (resource.equals("groups") && path.size() == 3 && path.get(2).equals("members")) {
            final ObjectNode group = groupsByPath.values().stream().filter(g -> g.path("id").asText().equals(path.get(1))).findFirst()
                    .orElseThrow(() -> error(404, "Could not find group by id"));
            final Predicate<ObjectNode> member = user -> StreamSupport.stream(user.path("groups").spliterator(), false)
                    .anyMatch(groupPath -> groupPath.asText().equals(group.path("path").asText()));
            return page(query, users.values().stream().filter(member).map(this::renderUser));
        }
        throw error(404, "Unable to find matching target resource method");
    }

    private ObjectNode renderUser(final ObjectNode user) {
        final ObjectNode rendered = user.deepCopy();
        rendered.remove("groups");
        return rendered;
    }

    private static JsonNode page(final Map<String, String> query, final Stream<? extends JsonNode> elements) throws HttpError {
        final int first = intParameter(query, "first", 0);
        final int max = intParameter(query, "max", DEFAULT_MAX);
        final List<JsonNode> page = elements.skip(first).limit(max).collect(Collectors.toCollection(ArrayList::new));
        return MAPPER.createArrayNode().addAll(page);
    }

    private static int intParameter(final Map<String, String> query, final String name, final int defaultValue) throws HttpError {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : defaultValue;
        } catch (final NumberFormatException e) {
            throw error(400, "Invalid value for " + name);
        }
    }

    private static HttpError error(final int status, final String message) {
        return new HttpError(status, MAPPER.createObjectNode().put("error", message));
    }
}
