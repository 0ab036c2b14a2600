package example.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Vert.x 4 HTTP server, the application that the agent is attached to. It serves on loopback and, as a caller
 * would, sends it three requests: one with a query string and a cookie, one answered 404, and one whose handler
 * throws.
 */
public class VertxApp {

    public static void main(String[] args) throws Exception {
        Vertx vertx = Vertx.vertx();
        HttpServer server = vertx.createHttpServer().requestHandler(req -> {
            if ("/fail".equals(req.path())) {
                throw new IllegalStateException("failing on purpose");
            } else if ("/hello".equals(req.path())) {
                req.response().putHeader("X-Greeting", "hello").end("hello " + req.getParam("name"));
            } else {
                req.response().setStatusCode(404).end();
            }
        }).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get();
        String base = "http://127.0.0.1:" + server.actualPort();
        call(base + "/hello?name=world", "session=abc123", 10000);
        call(base + "/missing", null, 10000);
        // The failing handler leaves the request unanswered.
        call(base + "/fail", null, 1000);
        // Leaves the agent time to ship the spans before the JVM exits.
        Thread.sleep(Long.getLong("example.linger", 3000));
        System.exit(0);
    }

    private static void call(String url, String cookie, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setReadTimeout(timeout);
            System.out.println(url + " -> " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            System.out.println(url + " -> " + e);
        }
    }
}
