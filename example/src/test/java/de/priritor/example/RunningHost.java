/*
 * Starts the example host for one product on a free local port, backed by its own in-memory HSQLDB
 * database, and sends the tests' HTTP calls to it. The constructor builds the Spring context first
 * and then starts the Jetty server on that context. close stops the server before closing the
 * context. login posts the login form and returns a client whose cookie manager holds the session.
 * Every later send with that client carries the session.
 */
package de.priritor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The example host on a free port with an in-memory database, and the calls of a test to it over HTTP.
 */
final class RunningHost implements AutoCloseable {
    final AnnotationConfigApplicationContext context;
    final String baseUrl;
    private final Server server;

    private RunningHost(final String product) throws Exception {
        final int port;
        // Binding port 0 lets the operating system pick a free port. The socket is closed again
        // before the server binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        baseUrl = "http://localhost:" + port;
        // A random UUID in the database name gives each RunningHost its own in-memory database, so
        // test classes do not see each other's data.
        context = ExampleHost.createContext(product, baseUrl, "jdbc:hsqldb:mem:" + UUID.randomUUID());
        server = ExampleHost.startServer(context, port);
    }

    static RunningHost start(final String product) throws Exception {
        return new RunningHost(product);
    }

    /**
     * @return a client with the session of the user, logged in at the host's login
     */
    HttpClient login(final String username) throws Exception {
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Login must answer 204; every user is logged in with the password "secret".
        assertEquals(204, send(client, "POST", "/login", "os_username=" + username + "&os_password=secret",
                "Content-Type", "application/x-www-form-urlencoded").statusCode());
        return client;
    }

    /**
     * @param headers names and values
     */
    HttpResponse<String> send(final HttpClient client, final String method, final String path, final String body, final String... headers)
            throws Exception {
        // A null body sends no body at all; a non-null body is sent as a string.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers is read as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // for the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception {
        server.stop();
        context.close();
    }
}
