package example;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A Jersey application on Grizzly, the application that the agent is attached to. It serves a
 * few resources on loopback and, as a caller would, sends them requests: one with a path
 * parameter, one with a body, one that fails, and one that carries a W3C traceparent from an
 * upstream caller. With "serve" as argument it keeps serving instead of exiting.
 */
public class ExampleApp {

    @Path("/")
    public static class Resources {
        @GET
        @Path("hello/{name}")
        public String hello(@PathParam("name") String name) {
            return "hello " + name;
        }

        @POST
        @Path("echo")
        public String echo(String body) {
            return body;
        }

        @GET
        @Path("fail")
        public String fail() {
            throw new IllegalStateException("failing on purpose");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("example.port", 8099);
        URI base = URI.create("http://127.0.0.1:" + port + "/");
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(base, new ResourceConfig(Resources.class));
        base = URI.create("http://127.0.0.1:" + server.getListeners().iterator().next().getPort() + "/");
        if (args.length > 0 && "serve".equals(args[0])) {
            System.out.println("serving on " + base);
            Thread.currentThread().join();
        }
        call(base + "hello/world", null, null);
        call(base + "echo", "a body", null);
        call(base + "fail", null, null);
        call(base + "hello/child", null, "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
        // Leaves the agent time to ship the spans before the JVM exits.
        Thread.sleep(Long.getLong("example.linger", 8000));
        server.shutdownNow();
        System.exit(0);
    }

    private static void call(String url, String body, String traceparent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (traceparent != null) {
            connection.setRequestProperty("traceparent", traceparent);
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (status < 400) {
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        System.out.println((body != null ? "POST " : "GET ") + url + " -> " + status + " " + bytes.toString("UTF-8"));
    }
}
