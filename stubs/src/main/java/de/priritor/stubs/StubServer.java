// Plumbing shared by the stand-in servers: the HTTP server on the loopback address, data files, request parsing, JSON answers and errors, client credentials and signing keys.
package de.priritor.stubs;

import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Hands every request to {@link #answer(HttpExchange)}: an {@link HttpError} is sent as its JSON body, any other
 * failure as a 500.
 */
public abstract class StubServer {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private HttpServer server;

    /**
     * Starts listening on the loopback address; port 0 picks a free port. Called last in the constructor.
     */
    protected final void listen(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Nonnull
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    protected abstract void answer(HttpExchange exchange) throws IOException, HttpError;

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            logger.debug("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
            try {
                answer(exchange);
            } catch (final HttpError e) {
                send(exchange, e.status, e.body);
            }
        } catch (final RuntimeException e) {
            logger.error("Request {} failed", exchange.getRequestURI(), e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The data file, or without one the file shipped in stubs at this resource path.
     */
    protected static JsonNode readData(@Nullable final Path dataFile, final String defaultResource) throws IOException {
        try (InputStream in = dataFile == null ? StubServer.class.getResourceAsStream(defaultResource) : Files.newInputStream(dataFile)) {
            return MAPPER.readTree(in);
        }
    }

    protected static List<String> path(final HttpExchange exchange) {
        return Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                .filter(segment -> !segment.isEmpty())
                .map(segment -> URLDecoder.decode(segment.replace("+", "%2B"), UTF_8))
                .collect(Collectors.toList());
    }

    protected static Map<String, String> query(final HttpExchange exchange) {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    protected static Map<String, String> form(final HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
    }

    private static Map<String, String> parseForm(@Nullable final String raw) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final String[] keyAndValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(keyAndValue[0], UTF_8), keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], UTF_8) : "");
            }
        }
        return parameters;
    }

    /**
     * The client id and secret of a token request: from Basic authorization if the request has it, else from the form.
     */
    protected static Credentials credentials(final HttpExchange exchange, final Map<String, String> form) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
            return new Credentials(URLDecoder.decode(credentials[0], UTF_8), credentials.length > 1 ? URLDecoder.decode(credentials[1], UTF_8) : null);
        }
        return new Credentials(form.get("client_id"), form.get("client_secret"));
    }

    /**
     * Whether the "clients" of the data file hold the client, its secret under this key.
     */
    protected static boolean isKnown(final JsonNode data, final String secretKey, final Credentials client) {
        return StreamSupport.stream(data.path("clients").spliterator(), false)
                .anyMatch(known -> known.path("clientId").asText().equals(client.id()) && known.path(secretKey).asText().equals(client.secret()));
    }

    protected static Algorithm rsa256() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final KeyPair keyPair = generator.generateKeyPair();
            return Algorithm.RSA256((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void send(final HttpExchange exchange, final int status, final JsonNode body) throws IOException {
        send(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }

    protected static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    protected static HttpError oauthError(final int status, final String error, final String description) {
        return new HttpError(status, MAPPER.createObjectNode().put("error", error).put("error_description", description));
    }

    protected record Credentials(@Nullable String id, @Nullable String secret) {
    }

    protected static final class HttpError extends Exception {
        private final int status;
        private final JsonNode body;

        public HttpError(final int status, final JsonNode body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }
}
