/*
 * Checks that ContextStore posts a typed, tagged item as JSON to the endpoint named by the
 * contextstore.endpoint setting. One loopback server answers 202 on /ctx and 500 on any other
 * path, so it serves both the success case and the failure cases. The test edits the same
 * Properties object after the store is built, so the later posts depend on the store seeing those
 * changes.
 */
package com.valbevan.fusionreactor.osgi;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.osgi.configuration.Configuration;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ContextStoreTest {

    @Test
    void postsTheItemAsJsonToTheConfiguredEndpoint() throws Exception {
        final AtomicReference<String> received = new AtomicReference<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A fixed 4096-byte buffer is used; the loop stops when read returns 0 or -1, or when
            // the buffer is full.
            final byte[] body = new byte[4096];
            int n = 0;
            for (int r; (r = exchange.getRequestBody().read(body, n, body.length - n)) > 0; ) {
                n += r;
            }
            // Method, URI and body are joined into one string, so a single assertion covers all
            // three.
            received.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, 0, n, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ctx") ? 202 : 500, -1);
            exchange.close();
        });
        server.start();
        try {
            final Properties settings = new Properties();
            settings.setProperty("contextstore.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/ctx");
            final Configuration configuration = new Configuration(settings);
            final ContextStore store = new ContextStore(configuration, new HttpFetcherService(configuration));
            final Map<String, Object> item = new LinkedHashMap<>();
            // The embedded quote checks string escaping, which should come out as \" in the JSON.
            item.put("id", "p\"1");
            // A number, a null and a boolean in one list check how each kind of value is rendered
            // in a JSON array.
            item.put("frames", Arrays.asList(1, null, true));
            store.post("fr_profile", item, Collections.singletonMap("txn_id", "t1"));
            // The expected JSON puts type, then tags, then item, and keeps the item's keys in
            // LinkedHashMap insertion order.
            assertEquals("POST /ctx {\"type\":\"fr_profile\",\"tags\":{\"txn_id\":\"t1\"},\"item\":{\"id\":\"p\\\"1\",\"frames\":[1,null,true]}}",
                    received.get());

            settings.setProperty("contextstore.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/other");
            // A 500 reply from the other path must surface as IOException.
            assertThrows(IOException.class, () -> store.post("fr_profile", item, Collections.emptyMap()));
            settings.remove("contextstore.endpoint");
            // With no endpoint configured at all, the post must also fail with IOException.
            assertThrows(IOException.class, () -> store.post("fr_profile", item, Collections.emptyMap()));
        } finally {
            server.stop(0);
        }
    }
}
