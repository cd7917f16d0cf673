// Stand-in for OneLogin: the OAuth 2 token endpoint and the API 2 calls of OneLoginConnector (users, their roles, roles, groups) with cursor paging and rate limit, served from a JSON data file.
package de.priritor.stubs.onelogin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import de.priritor.stubs.StubServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Configure a connector with baseUrl set to {@link #getBaseUrl()}.
 * <ul>
 * <li>{@code POST /auth/oauth2/v2/token}: client_credentials of a client of the data file (form fields or Basic);
 * opaque bearer tokens</li>
 * <li>{@code GET /api/2/users} (username, email, limit, after_cursor), {@code /users/{id}}, {@code /users/{id}/roles}
 * (the role ids), {@code /roles}, {@code /groups}: lists come in pages of "pageSize" (or limit) with an
 * {@code After-Cursor} header while more follow</li>
 * <li>every API response carries {@code X-RateLimit-Limit}, {@code -Remaining} and {@code -Reset} (seconds) of a
 * window ("rateLimit" of the data file, {@link #setRateLimit(int, int)}); beyond the limit the answer is 429</li>
 * </ul>
 */
public final class OneLoginServer extends StubServer {

    private static final String DEFAULT_DATA = "/onelogin/data.json";

    private final JsonNode data;
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    // token -> expiry
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private int rateLimit;
    private int rateLimitWindowSeconds;
    private Instant windowEnd = Instant.MIN;
    private int requestsInWindow;

    private OneLoginServer(final int port, final JsonNode data) throws IOException {
        this.data = data;
        data.path("users").forEach(user -> users.put(user.path("id").asText(), (ObjectNode) user));
        setRateLimit(data.path("rateLimit").path("limit").asInt(5000), data.path("rateLimit").path("windowSeconds").asInt(3600));
        listen(port);
    }

    /**
     * Starts the server with the data file shipped in stubs; port 0 picks a free port.
     */
    @Nonnull
    public static OneLoginServer start(final int port) throws IOException {
        return start(port, null);
    }

    @Nonnull
    public static OneLoginServer start(final int port, @Nullable final Path dataFile) throws IOException {
        return new OneLoginServer(port, readData(dataFile, DEFAULT_DATA));
    }

    /**
     * Allows this many API requests per window; a new window starts with the next request.
     */
    public synchronized void setRateLimit(final int limit, final int windowSeconds) {
        rateLimit = limit;
        rateLimitWindowSeconds = windowSeconds;
        windowEnd = Instant.MIN;
    }

    public static void main(final String[] args) throws IOException {
        final OneLoginServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("OneLogin stand-in running at " + server.getBaseUrl() + " (baseUrl of the connector)");
        System.out.println("Clients: " + server.data.path("clients"));
    }

    @Override
    protected void answer(final HttpExchange exchange) throws IOException, HttpError {
        final List<String> path = path(exchange);
        if (path.equals(List.of("auth", "oauth2", "v2", "token")) && "POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, token(exchange));
        } else if (path.size() > 2 && path.subList(0, 2).equals(List.of("api", "2")) && "GET".equals(exchange.getRequestMethod())) {
            authenticate(exchange);
            countRequest(exchange);
            api(exchange, path.subList(2, path.size()), query(exchange));
        } else {
            throw error(404, "NotFoundError", "Not Found");
        }
    }

    private ObjectNode token(final HttpExchange exchange) throws IOException, HttpError {
        final Map<String, String> form = form(exchange);
        if (!isKnown(data, "clientSecret", credentials(exchange, form))) {
            throw error(401, "Unauthorized", "Authentication Failure");
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            throw error(400, "BadRequest", "Invalid grant_type");
        }
        final long lifetime = data.path("tokenLifetimeSeconds").asLong(36000);
        final String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, Instant.now().plusSeconds(lifetime));
        return MAPPER.createObjectNode()
                .put("access_token", token)
                .put("created_at", Instant.now().toString())
                .put("expires_in", lifetime)
                .putNull("refresh_token")
                .put("token_type", "bearer")
                .put("account_id", data.path("accountId").asLong());
    }

    private void authenticate(final HttpExchange exchange) throws HttpError {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Instant expiry = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
        if (expiry == null || expiry.isBefore(Instant.now())) {
            throw error(401, "Unauthorized", "Authentication Failure");
        }
    }

    private synchronized void countRequest(final HttpExchange exchange) throws HttpError {
        final Instant now = Instant.now();
        if (!now.isBefore(windowEnd)) {
            windowEnd = now.plusSeconds(rateLimitWindowSeconds);
            requestsInWindow = 0;
        }
        requestsInWindow++;
        exchange.getResponseHeaders().set("X-RateLimit-Limit", String.valueOf(rateLimit));
        exchange.getResponseHeaders().set("X-RateLimit-Remaining", String.valueOf(Math.max(0, rateLimit - requestsInWindow)));
        exchange.getResponseHeaders().set("X-RateLimit-Reset", String.valueOf((windowEnd.toEpochMilli() - now.toEpochMilli() + 999) / 1000));
        if (requestsInWindow > rateLimit) {
            throw error(429, "TooManyRequests", "Rate limit exceeded");
        }
    }

    private void api(final HttpExchange exchange, final List<String> path, final Map<String, String> query) throws IOException, HttpError {
        final String resource = path.get(0);
        if (resource.equals("users") && path.size() == 1) {
            // Only username and email narrow the users. OneLogin's other user filters, such as
            // firstname or role_id, are ignored here and leave the list unfiltered.
            sendPage(exchange, query, users.values().stream()
                    .filter(user -> !query.containsKey("username") || user.path("username").asText().equalsIgnoreCase(query.get("username")))
                    .filter(user -> !query.containsKey("email") || user.path("email").asText().equalsIgnoreCase(query.get("email")))
                    .map(OneLoginServer::renderUser)
                    .collect(Collectors.toList()));
        } else if (resource.equals("users") && path.size() <= 3) {
            final ObjectNode user = users.get(path.get(1));
            if (user == null) {
                throw error(404, "NotFoundError", "User not found");
            } else if (path.size() == 2) {
                send(exchange, 200, renderUser(user));
            } else if (path.get(2).equals("roles")) {
                send(exchange, 200, user.withArray("role_ids"));
            } else {
                throw error(404, "NotFoundError", "Not Found");
            }
        } else if ((resource.equals("roles") || resource.equals("groups")) && path.size() == 1) {
            sendPage(exchange, query, StreamSupport.stream(data.path(resource).spliterator(), false).collect(Collectors.toList()));
        } else {
            throw error(404, "NotFoundError", "Not Found");
        }
    }

    private static ObjectNode renderUser(final ObjectNode user) {
        final ObjectNode rendered = user.deepCopy();
        rendered.remove("role_ids");
        return rendered;
    }

    // the cursor is the base64 of the offset of the next page
    private void sendPage(final HttpExchange exchange, final Map<String, String> query, final List<? extends JsonNode> elements) throws IOException, HttpError {
        final int offset;
        final int limit;
        try {
            offset = query.containsKey("after_cursor") ? Integer.parseInt(new String(Base64.getUrlDecoder().decode(query.get("after_cursor")), UTF_8)) : 0;
            limit = query.containsKey("limit") ? Math.min(1000, Integer.parseInt(query.get("limit"))) : data.path("pageSize").asInt(50);
        } catch (final IllegalArgumentException e) {
            throw error(400, "BadRequest", "Invalid after_cursor or limit");
        }
        final ArrayNode page = MAPPER.createArrayNode();
        elements.stream().skip(offset).limit(limit).forEach(page::add);
        exchange.getResponseHeaders().set("Total-Count", String.valueOf(elements.size()));
        if (offset + limit < elements.size()) {
            exchange.getResponseHeaders().set("After-Cursor", Base64.getUrlEncoder().encodeToString(String.valueOf(offset + limit).getBytes(UTF_8)));
        }
        send(exchange, 200, page);
    }

    private static HttpError error(final int status, final String name, final String message) {
        return new HttpError(status, MAPPER.createObjectNode().put("statusCode", status).put("name", name).put("message", message));
    }
}
