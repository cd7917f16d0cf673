// Stand-in for Microsoft Entra ID and Microsoft Graph: the token and authorize endpoints and the Graph calls of AzureConnector, served from a JSON data file.
package de.priritor.stubs.entra;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import de.priritor.stubs.StubServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One server for both hosts: configure a connector with azureEndpoint and graphEndpoint set to {@link #getBaseUrl()}.
 * <ul>
 * <li>{@code POST /{tenant}/oauth2/v2.0/token}: client_credentials, authorization_code, refresh_token; access tokens are
 * JWTs signed by this server with {@code aud} (the resource of the scope), {@code appid} and {@code tid}</li>
 * <li>{@code GET /{tenant}/oauth2/v2.0/authorize}: redirects to redirect_uri with a code and the state</li>
 * <li>{@code GET /v1.0/...} and {@code /beta/...}: users, groups, members, memberOf, manager, photo, with $select,
 * $filter, $top, $count (with ConsistencyLevel: eventual) and paging by @odata.nextLink</li>
 * <li>{@code POST /stub/failNext?status=429}: the next Graph request is answered with that status (429 with Retry-After),
 * as {@link #failNext(int)} does</li>
 * </ul>
 */
public final class EntraIdServer extends StubServer {

    private static final String DEFAULT_DATA = "/entraid/data.json";
    private static final Set<String> INTERNAL_KEYS = Set.of("manager", "photo", "members");
    private static final Set<String> NON_RESOURCE_SCOPES = Set.of("offline_access", "openid", "profile", "email");

    private final JsonNode data;
    private final String tenantId;
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> groups = new LinkedHashMap<>();
    private final Algorithm algorithm;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Queue<Integer> faults = new ConcurrentLinkedQueue<>();

    private EntraIdServer(final int port, final JsonNode data) throws IOException {
        this.data = data;
        this.tenantId = data.path("tenantId").asText();
        data.path("users").forEach(user -> users.put(user.path("id").asText(), (ObjectNode) user));
        data.path("groups").forEach(group -> groups.put(group.path("id").asText(), (ObjectNode) group));
        algorithm = rsa256();
        listen(port);
    }

    /**
     * Starts the server with the data file shipped in stubs; port 0 picks a free port.
     */
    @Nonnull
    public static EntraIdServer start(final int port) throws IOException {
        return start(port, null);
    }

    @Nonnull
    public static EntraIdServer start(final int port, @Nullable final Path dataFile) throws IOException {
        return new EntraIdServer(port, readData(dataFile, DEFAULT_DATA));
    }

    /**
     * The next Graph request is answered with this status; a 429 carries {@code Retry-After: 1}. Calls queue up.
     */
    public void failNext(final int status) {
        faults.add(status);
    }

    public static void main(final String[] args) throws IOException {
        final EntraIdServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Entra ID stand-in running at " + server.getBaseUrl()
                + " (azureEndpoint and graphEndpoint of the connector)");
        System.out.println("Tenant: " + server.tenantId + ", clients: " + server.data.path("clients"));
        System.out.println("Make the next Graph request fail: curl -X POST '" + server.getBaseUrl() + "/stub/failNext?status=429'");
    }

    @Override
    protected void answer(final HttpExchange exchange) throws IOException, HttpError {
        final List<String> path = path(exchange);
        final Map<String, String> query = query(exchange);
        final boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.size() == 4 && path.get(1).equals("oauth2") && path.get(2).equals("v2.0")) {
            if (!path.get(0).equals(tenantId)) {
                throw oauthError(400, "invalid_request", "AADSTS90002: Tenant '" + path.get(0) + "' not found.");
            } else if (path.get(3).equals("token") && post) {
                send(exchange, 200, token(exchange));
            } else if (path.get(3).equals("authorize")) {
                authorize(exchange, query);
            } else {
                throw graphError(404, "NotFound", "No such endpoint");
            }
        } else if (path.size() >= 2 && (path.get(0).equals("v1.0") || path.get(0).equals("beta"))) {
            graph(exchange, path.subList(1, path.size()), query);
        } else if (path.equals(List.of("stub", "failNext")) && post) {
            failNext(Integer.parseInt(query.get("status")));
            exchange.sendResponseHeaders(204, -1);
        } else {
            throw graphError(404, "NotFound", "No such endpoint");
        }
    }

    // ---- token and authorize endpoints

    private ObjectNode token(final HttpExchange exchange) throws IOException, HttpError {
        final Map<String, String> form = form(exchange);
        final Credentials credentials = credentials(exchange, form);
        final String clientId = credentials.id();
        final JsonNode client = client(clientId);
        if (!client.path("clientSecret").asText().equals(credentials.secret())) {
            throw oauthError(401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
        }
        final String grantType = String.valueOf(form.get("grant_type"));
        final Grant grant;
        switch (grantType) {
            case "client_credentials":
                final String scope = form.getOrDefault("scope", "");
                if (!scope.endsWith("/.default")) {
                    throw oauthError(400, "invalid_scope", "AADSTS1002012: The provided value for scope " + scope
                            + " is not valid. Client credential flows must have a scope value with /.default suffixed.");
                }
                grant = new Grant(clientId, scope, null);
                break;
            case "authorization_code":
                grant = codes.remove(String.valueOf(form.get("code")));
                if (grant == null || !grant.clientId().equals(clientId) || !Objects.equals(grant.redirectUri(), form.get("redirect_uri"))) {
                    throw oauthError(400, "invalid_grant", "AADSTS70000: The provided authorization code is invalid or has expired.");
                }
                break;
            case "refresh_token":
                // The scope parameter of a refresh request is ignored: the new token keeps the
                // scope of the original grant, where Entra ID issues it for the scope asked for.
                grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (grant == null || !grant.clientId().equals(clientId)) {
                    throw oauthError(400, "invalid_grant", "AADSTS9002313: The refresh token is malformed or not valid.");
                }
                break;
            default:
                throw oauthError(400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grantType + "'.");
        }
        return tokenResponse(grant, !grantType.equals("client_credentials"));
    }

    private ObjectNode tokenResponse(final Grant grant, final boolean delegated) {
        final List<String> scopes = Arrays.asList(grant.scope().split(" "));
        final String resource = scopes.stream()
                .filter(scope -> scope.contains("/"))
                .map(scope -> scope.substring(0, scope.lastIndexOf('/')))
                .findFirst().orElse(getBaseUrl());
        final long lifetime = data.path("tokenLifetimeSeconds").asLong(3600);
        final Instant now = Instant.now();
        final JWTCreator.Builder jwt = JWT.create()
                .withClaim("aud", resource)
                .withIssuer(getBaseUrl() + "/" + tenantId + "/")
                .withIssuedAt(now)
                .withNotBefore(now)
                .withExpiresAt(now.plusSeconds(lifetime))
                .withClaim("appid", grant.clientId())
                .withClaim("tid", tenantId);
        // App-only tokens get no roles claim here, which Entra ID adds for granted application
        // permissions; only delegated tokens carry scp.
        if (delegated) {
            jwt.withClaim("scp", scopes.stream()
                    .filter(scope -> !NON_RESOURCE_SCOPES.contains(scope))
                    .map(scope -> scope.substring(scope.lastIndexOf('/') + 1))
                    .collect(Collectors.joining(" ")));
        }
        final ObjectNode body = MAPPER.createObjectNode()
                .put("token_type", "Bearer")
                .put("expires_in", lifetime)
                .put("ext_expires_in", lifetime)
                .put("access_token", jwt.sign(algorithm));
        if (delegated) {
            body.put("scope", grant.scope());
        }
        // No id_token is returned even when openid is in the scope, unlike Entra ID.
        if (delegated && scopes.contains("offline_access")) {
            final String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            body.put("refresh_token", refreshToken);
        }
        return body;
    }

    // the authorization server asks no one: it consents at once
    private void authorize(final HttpExchange exchange, final Map<String, String> query) throws IOException, HttpError {
        final String clientId = query.get("client_id");
        client(clientId);
        final String redirectUri = query.get("redirect_uri");
        // Any redirect_uri is accepted, where Entra ID requires one registered for the app.
        if (!"code".equals(query.get("response_type")) || redirectUri == null) {
            throw oauthError(400, "invalid_request", "AADSTS900144: response_type=code and a redirect_uri are required.");
        }
        // Codes never expire here, unlike Entra ID's short-lived codes; token() still removes each
        // one when it is redeemed.
        final String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(clientId, query.getOrDefault("scope", ""), redirectUri));
        final String state = query.get("state");
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + URLEncoder.encode(code, UTF_8) + (state == null ? "" : "&state=" + URLEncoder.encode(state, UTF_8)));
        exchange.sendResponseHeaders(302, -1);
    }

    private JsonNode client(@Nullable final String clientId) throws HttpError {
        for (final JsonNode client : data.path("clients")) {
            if (client.path("clientId").asText().equals(clientId)) {
                return client;
            }
        }
        throw oauthError(400, "unauthorized_client", "AADSTS700016: Application with identifier '" + clientId
                + "' was not found in the directory '" + tenantId + "'.");
    }

    // ---- Microsoft Graph

    private void graph(final HttpExchange exchange, final List<String> path, final Map<String, String> query)
            throws IOException, HttpError {
        final Integer fault = faults.poll();
        if (fault != null) {
            if (fault == 429) {
                exchange.getResponseHeaders().set("Retry-After", "1");
            }
            throw graphError(fault, fault == 429 ? "TooManyRequests" : "ServiceError", "Failure requested by failNext");
        }
        authenticate(exchange.getRequestHeaders().getFirst("Authorization"));

        final String resource = path.get(0);
        final String relation = path.size() > 2 ? path.get(2) : null;
        if (resource.equals("users") && path.size() == 1) {
            sendCollection(exchange, query, List.copyOf(users.values()), false);
        } else if (resource.equals("users")) {
            final ObjectNode user = users.values().stream()
                    .filter(u -> u.path("id").asText().equals(path.get(1)) || u.path("userPrincipalName").asText().equalsIgnoreCase(path.get(1)))
                    .findFirst()
                    .orElseThrow(() -> notFound(path.get(1)));
            final String id = user.path("id").asText();
            if (path.size() == 2) {
                send(exchange, 200, render(user, query, false));
            } else if ((relation.equals("memberOf") || relation.equals("transitiveMemberOf"))
                    && (path.size() == 3 || path.get(3).equals("microsoft.graph.group"))) {
                sendCollection(exchange, query, related(id, this::groupsContaining, relation.equals("transitiveMemberOf")), true);
            } else if (relation.equals("manager") && path.size() == 3) {
                final ObjectNode manager = users.get(user.path("manager").asText());
                if (manager == null) {
                    throw notFound("manager");
                }
                send(exchange, 200, render(manager, query, false));
            } else if (relation.equals("photo") && path.size() == 3) {
                // Graph's photo metadata also carries height and width, which this response leaves
                // out.
                final ObjectNode photo = MAPPER.createObjectNode()
                        .put("@odata.mediaContentType", "image/png")
                        .put("@odata.mediaEtag", etag(photo(user)))
                        .put("id", "default");
                send(exchange, 200, photo);
            } else if ((relation.equals("photo") && path.size() == 4 || relation.equals("photos") && path.size() == 5)
                    && path.get(path.size() - 1).equals("$value")) {
                final byte[] photo = photo(user);
                exchange.getResponseHeaders().set("ETag", etag(photo));
                // Sent as image/png whatever the stored bytes are, while Graph sends the photo's
                // own content type.
                send(exchange, 200, "image/png", photo);
            } else {
                throw graphError(400, "BadRequest", "Resource not found for the segment '" + relation + "'.");
            }
        } else if (resource.equals("groups") && path.size() == 1) {
            sendCollection(exchange, query, List.copyOf(groups.values()), false);
        } else if (resource.equals("groups") && path.size() == 3 && (relation.equals("members") || relation.equals("transitiveMembers"))) {
            if (!groups.containsKey(path.get(1))) {
                throw notFound(path.get(1));
            }
            sendCollection(exchange, query, related(path.get(1), this::membersOf, relation.equals("transitiveMembers")), true);
        } else {
            throw graphError(400, "BadRequest", "Resource not found for the segment '" + resource + "'.");
        }
    }

    private void authenticate(@Nullable final String authorization) throws HttpError {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw graphError(401, "InvalidAuthenticationToken", "Access token is empty.");
        }
        try {
            // Only the signature, the time claims and tid are checked, not aud, iss or
            // permissions, so tokens that Graph would reject with 401 or 403 pass here.
            JWT.require(algorithm).withClaim("tid", tenantId).build().verify(authorization.substring("Bearer ".length()));
        } catch (final JWTVerificationException e) {
            throw graphError(401, "InvalidAuthenticationToken", e.getMessage());
        }
    }

    private void sendCollection(final HttpExchange exchange, final Map<String, String> query, final List<ObjectNode> objects,
                                final boolean typed) throws IOException, HttpError {
        List<ObjectNode> matching = objects;
        if (query.containsKey("$filter")) {
            final Predicate<JsonNode> filter;
            try {
                filter = GraphFilter.parse(query.get("$filter"));
            } catch (final IllegalArgumentException e) {
                throw graphError(400, "BadRequest", e.getMessage());
            }
            matching = objects.stream().filter(filter).collect(Collectors.toList());
        }
        final ObjectNode body = MAPPER.createObjectNode();
        if ("true".equals(query.get("$count"))) {
            if (!"eventual".equals(exchange.getRequestHeaders().getFirst("ConsistencyLevel"))) {
                throw graphError(400, "Request_BadRequest", "$count requires the ConsistencyLevel header set to eventual.");
            }
            body.put("@odata.count", matching.size());
        }
        // $top has no upper limit here, while Graph rejects user pages of more than 999.
        final int top = intParameter(query, "$top", data.path("pageSize").asInt(100));
        // The skip token is a plain offset into the filtered list, whereas Graph's skip tokens are
        // opaque, so clients should follow @odata.nextLink as given.
        final int skip = intParameter(query, "$skiptoken", 0);
        final ArrayNode value = body.putArray("value");
        matching.stream().skip(skip).limit(top).forEach(object -> value.add(render(object, query, typed)));
        if (skip + top < matching.size()) {
            final Map<String, String> next = new LinkedHashMap<>(query);
            next.put("$skiptoken", String.valueOf(skip + top));
            body.put("@odata.nextLink", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getRawPath() + "?" + next.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), UTF_8) + "=" + URLEncoder.encode(e.getValue(), UTF_8))
                    .collect(Collectors.joining("&")));
        }
        send(exchange, 200, body);
    }

    private ObjectNode render(final ObjectNode object, final Map<String, String> query, final boolean typed) {
        final String select = query.get("$select");
        // Without $select every stored field except the internal ones is returned, where Graph
        // v1.0 returns only a default set of user properties.
        final Set<String> selected = select == null || select.isEmpty() ? null : new HashSet<>(Arrays.asList(select.split(",")));
        final ObjectNode rendered = MAPPER.createObjectNode();
        if (typed) {
            rendered.put("@odata.type", groups.containsKey(object.path("id").asText()) ? "#microsoft.graph.group" : "#microsoft.graph.user");
        }
        object.fields().forEachRemaining(field -> {
            if (!INTERNAL_KEYS.contains(field.getKey()) && (selected == null || selected.contains(field.getKey()))) {
                rendered.set(field.getKey(), field.getValue());
            }
        });
        return rendered;
    }

    // the objects reached from start in one step, or in any number of steps when transitive
    private List<ObjectNode> related(final String start, final Function<String, List<String>> step, final boolean transitive) {
        final Set<String> found = new LinkedHashSet<>();
        final Deque<String> todo = new ArrayDeque<>(List.of(start));
        while (!todo.isEmpty()) {
            for (final String id : step.apply(todo.poll())) {
                if (found.add(id) && transitive) {
                    todo.add(id);
                }
            }
        }
        return found.stream()
                .map(id -> users.containsKey(id) ? users.get(id) : groups.get(id))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<String> membersOf(final String id) {
        return groups.containsKey(id) ? texts(groups.get(id).path("members")) : List.of();
    }

    private List<String> groupsContaining(final String id) {
        return groups.values().stream()
                .filter(group -> texts(group.path("members")).contains(id))
                .map(group -> group.path("id").asText())
                .collect(Collectors.toList());
    }

    private byte[] photo(final ObjectNode user) throws HttpError {
        if (!user.hasNonNull("photo")) {
            throw graphError(404, "ImageNotFound", "Exception of type 'ImageNotFoundException' was thrown.");
        }
        return Base64.getDecoder().decode(user.path("photo").asText());
    }

    private static String etag(final byte[] photo) {
        try {
            return "W/\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(photo)) + "\"";
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers

    private static List<String> texts(final JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).collect(Collectors.toList());
    }

    private static int intParameter(final Map<String, String> query, final String name, final int defaultValue) throws HttpError {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : defaultValue;
        } catch (final NumberFormatException e) {
            throw graphError(400, "BadRequest", "Invalid value for " + name + ": " + query.get(name));
        }
    }

    private static HttpError notFound(final String what) {
        return graphError(404, "Request_ResourceNotFound", "Resource '" + what + "' does not exist or one of its queried reference-property objects are not present.");
    }

    private static HttpError graphError(final int status, final String code, final String message) {
        final ObjectNode body = MAPPER.createObjectNode();
        body.putObject("error").put("code", code).put("message", message);
        return new HttpError(status, body);
    }

    private record Grant(String clientId, String scope, @Nullable String redirectUri) {
    }
}
