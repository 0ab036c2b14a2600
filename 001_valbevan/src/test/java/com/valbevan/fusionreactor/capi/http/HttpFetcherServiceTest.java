/*
 * Exercises HttpFetcherService against an in-process HTTP server on the loopback address. Each
 * test builds a request with the service's builder and executes it. It then checks the exchange
 * and body that the server's handler captured. The server runs on a fresh ephemeral port for each
 * test, and the handler answers with whatever status the answer field holds when the request
 * arrives.
 */
package com.valbevan.fusionreactor.capi.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.osgi.configuration.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpFetcherServiceTest {

    private final HttpFetcherService service = new HttpFetcherService(new Configuration(new Properties()));
    private HttpServer server;
    /**
     * The handler runs on the server's thread, so these fields are volatile so that the test
     * thread sees the values the handler wrote.
     */
    private volatile HttpExchange seen;
    private volatile byte[] body;
    /**
     * Defaults to 200; a test sets it before sending to make the server reply with an error status
     * instead.
     */
    private volatile int answer = 200;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() then reads back, so parallel runs
        // don't clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen = exchange;
            // The whole body is read before the reply is sent; the -1 length below means the reply
            // has no body.
            body = readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/traces";
    }

    @Test
    void sendsTheRequestAsBuilt() throws Exception {
        // The 0 and -1 bytes check that the entity reaches the server byte for byte, with no text
        // conversion.
        final byte[] entity = {1, 2, 3, 0, -1};
        try (IHttpResponse response = service.execute(service.builder(url())
                .withHeader("Authorization", "Basic dTpw")
                .withHeaders(Collections.singletonMap("X-Extra", "e"))
                .withMethod(IHttpRequestBuilder.Method.POST)
                .withCompression()
                .withEncoding("gzip")
                .withEntity(entity)
                .withContentType("application/x-protobuf")
                .build())) {
            assertEquals(200, response.statusCode());
        }
        assertEquals("POST", seen.getRequestMethod());
        assertEquals("/v1/traces", seen.getRequestURI().getPath());
        assertEquals("Basic dTpw", seen.getRequestHeaders().getFirst("Authorization"));
        assertEquals("e", seen.getRequestHeaders().getFirst("X-Extra"));
        assertEquals("application/x-protobuf", seen.getRequestHeaders().getFirst("Content-Type"));
        // Compression plus an encoding declares Content-Encoding, yet the body still equals the
        // entity as given, per the assertion below.
        assertEquals("gzip", seen.getRequestHeaders().getFirst("Content-Encoding"));
        assertArrayEquals(entity, body);
    }

    /**
     * Without compression no encoding is declared; an error status is a response, not an exception.
     */
    @Test
    void uncompressedEntityAndErrorStatus() throws Exception {
        answer = 503;
        try (IHttpResponse response = service.execute(service.builder(url()).withMethod(IHttpRequestBuilder.Method.POST)
                .withEncoding("gzip").withEntity(new byte[]{7}).build())) {
            assertEquals(503, response.statusCode());
        }
        // An encoding set without withCompression declares no Content-Encoding header.
        assertNull(seen.getRequestHeaders().getFirst("Content-Encoding"));
        assertArrayEquals(new byte[]{7}, body);
    }

    @Test
    void malformedUrlAndRefusedConnection() throws Exception {
        // An unknown scheme is rejected when build() parses the URL, before anything is sent.
        assertThrows(MalformedURLException.class, () -> service.builder("nope://x").build());
        final IHttpRequest request = service.builder(url()).build();
        // With the server stopped, the connection is refused, and execute reports that as
        // HttpException rather than a raw IOException.
        server.stop(0);
        assertThrows(HttpException.class, () -> service.execute(request));
    }

    /**
     * Reads until read() returns -1, so a body of any length, including zero bytes, is captured
     * whole.
     */
    static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
