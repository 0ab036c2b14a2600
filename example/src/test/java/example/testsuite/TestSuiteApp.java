package example.testsuite;

import example.ExampleApp;
import io.opentelemetry.proto.trace.v1.Span;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * The example's resources with the agent in test-suite mode: one request from an upstream caller (a traceparent),
 * then the trace's spans as the agent's AgentTestSuiteSpanCollector gives them to a test suite, found in the launch
 * registry of the agent's plugin host (the agent's classes are not on this application's compile path).
 */
public class TestSuiteApp {
    static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"), new ResourceConfig(ExampleApp.Resources.class));
        int port = server.getListeners().iterator().next().getPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello/suite").openConnection();
        connection.setRequestProperty("traceparent", "00-" + TRACE + "-00f067aa0ba902b7-01");
        System.out.println("status " + connection.getResponseCode());

        Object host = Class.forName("com.valbevan.fusionreactor.agent.Agent").getMethod("getPluginHost").invoke(null);
        Map<String, Object> registry = (Map<String, Object>) host.getClass().getMethod("getLaunchRegistry").invoke(host);
        Object collector = registry.get("AgentTestSuiteSpanCollector");
        Method collect = collector.getClass().getMethod("collect", String.class);
        // the span is handed over when the container's service call returns, which may be after the response
        List<byte[]> spans = List.of();
        for (int i = 0; i < 50 && spans.isEmpty(); i++) {
            Thread.sleep(100);
            spans = (List<byte[]>) collect.invoke(collector, TRACE);
        }
        HexFormat hex = HexFormat.of();
        for (byte[] bytes : spans) {
            Span span = Span.parseFrom(bytes);
            String route = span.getAttributesList().stream().filter(kv -> kv.getKey().equals("http.route"))
                    .map(kv -> kv.getValue().getStringValue()).findFirst().orElse(null);
            System.out.println("collected name=" + span.getName() + " kind=" + span.getKind() + " trace=" + hex.formatHex(span.getTraceId().toByteArray())
                    + " parent=" + hex.formatHex(span.getParentSpanId().toByteArray()) + " route=" + route);
        }
        System.out.println("collected again " + ((List<byte[]>) collect.invoke(collector, TRACE)).size());
        server.shutdownNow();
        System.exit(0);
    }
}
