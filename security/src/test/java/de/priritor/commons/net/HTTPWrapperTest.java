/*
 * Runs HTTPWrapper against an OkHttp MockWebServer that is started before each test and shut down
 * after it. Answers are queued with enqueue and served in order, and takeRequest returns the
 * recorded requests in the same order. So each test pairs its calls with queued answers one by
 * one. The cases are GET with default and per-request headers and a wrapped answer, body and
 * content type for each sending method, and a refused connection.
 */
package de.priritor.commons.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTTPWrapperTest {

    private MockWebServer server;
    /**
     * The BODY level of OkHttp's logging interceptor logs headers and bodies of requests and
     * responses.
     */
    private final HTTPWrapper httpWrapper = new HTTPWrapper(5, 5, HttpLoggingInterceptor.Level.BODY);

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    @Test
    void getSendsDefaultAndRequestHeadersAndWrapsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"value\":[{\"id\":\"u1\"}]}").addHeader("Etag", "e1"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // The default header value is given as the number 1 and arrives as the string "1".
        httpWrapper.addDefaultHeader("X-Default", 1);

        // This request gets the first queued answer, the JSON body with the Etag header.
        final ResponseWrapper response = httpWrapper.get(url("/users"), Map.of("Authorization", "Bearer t"));
        final RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("1", request.getHeader("X-Default"));
        assertEquals("Bearer t", request.getHeader("Authorization"));
        assertTrue(response.isSuccess());
        assertEquals("e1", response.getHeader("Etag"));
        assertEquals("u1", response.getBodyAsStructuredData().asMap().get("value").asList().get(0).asMap().get("id").asString());

        // The second queued answer is a 404, which the wrapper reports as not found and not a
        // success.
        final ResponseWrapper notFound = httpWrapper.get(url("/missing"));
        assertTrue(notFound.isNotFound());
        assertFalse(notFound.isSuccess());
    }

    @Test
    void postsFormsAndSendsJsonWithEachMethod() throws Exception {
        // One 204 answer for each of the five requests that follow.
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setResponseCode(204));
        }

        httpWrapper.postAsForm(url("/token"), Map.of("grant_type", "client_credentials"));
        httpWrapper.postJson(url("/a"), "{\"n\":1}");
        httpWrapper.putJson(url("/a"), "{\"n\":2}");
        httpWrapper.patchJson(url("/a"), "[]", "application/json-patch+json");
        // DELETE carries a JSON body as well.
        httpWrapper.delete(url("/a"), "{\"n\":3}");

        assertRequest("POST", "application/x-www-form-urlencoded", "grant_type=client_credentials");
        // Each recorded JSON content type carries charset=utf-8, and so does the custom patch
        // type.
        assertRequest("POST", "application/json; charset=utf-8", "{\"n\":1}");
        assertRequest("PUT", "application/json; charset=utf-8", "{\"n\":2}");
        assertRequest("PATCH", "application/json-patch+json; charset=utf-8", "[]");
        assertRequest("DELETE", "application/json; charset=utf-8", "{\"n\":3}");
    }

    @Test
    void refusedConnectionGivesResponseWithException() throws IOException {
        // The URL is taken while the server still runs; after shutdown nothing answers on that
        // port.
        final String url = url("/gone");
        server.shutdown();

        final ResponseWrapper response = httpWrapper.get(url);
        assertFalse(response.isSuccess());
        // -1 as the code marks that no HTTP answer came, and the exception is kept in the
        // response.
        assertEquals(-1, response.getCode());
        assertNotNull(response.getException());
    }

    /**
     * Builds an absolute URL on the mock server's own host and port.
     */
    private String url(final String path) {
        return server.url(path).toString();
    }

    /**
     * Takes the next recorded request, so the assert calls must follow the order in which the
     * requests were made.
     */
    private void assertRequest(final String method, final String contentType, final String body) throws InterruptedException {
        final RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(contentType, request.getHeader("Content-Type"));
        assertEquals(body, request.getBody().readUtf8());
    }
}
