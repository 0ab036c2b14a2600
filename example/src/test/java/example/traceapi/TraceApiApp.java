/*
 * Starts a loopback HTTP server that prints each request's URI and headers, then opens a
 * WebRequest transaction and prints what the trace API reports as spans are started, nested, ended
 * and made current around it. Each printed span id is read right after the preceding start or end,
 * so it shows which span is current at that point. Two requests from the async client then run
 * while WebRequest is still open, and the JVM lingers before shutting down.
 */
package example.traceapi;

import com.sun.net.httpserver.HttpServer;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

/**
 * Runs with the agent attached: inside a transaction opened as a host would, through the transaction factory, it
 * prints what the trace API of {@link Management} answers, and sends two async requests with HttpAsyncClient 4 (one
 * signed with AWS Signature Version 4) to a loopback server that prints the headers it receives.
 */
public class TraceApiApp {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The TreeMap prints the headers sorted by name, ignoring case.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(exchange.getRequestHeaders());
            System.out.println("server " + exchange.getRequestURI() + " headers " + headers);
            // Status 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        CloseableHttpAsyncClient http = HttpAsyncClients.createDefault();
        // The async client must be started before execute is called.
        http.start();

        ITransactionFactory factory = Management.getTransactionFactory();
        ITraceAPIWrapper api = Management.getTracesAPIWrapper();
        System.out.println("wrapper " + api.getClass().getSimpleName());
        ITransaction request = factory.createTransaction("WebRequest", true);
        request.setDescription("traceapi request");
        System.out.println("request traceId=" + api.getTraceID() + " spanId=" + api.getSpanID() + " flags=" + api.getTraceFlags());
        ITrackedSpan current = api.getCurrentSpan();
        System.out.println("currentSpan " + (current == null ? null : current.getClass().getSimpleName()));
        // getCurrentSpan may answer null, so the span is renamed and given an attribute only when
        // one exists.
        if (current != null) {
            current.updateSpanName("renamed-request");
            current.setSpanAttribute("app.attr", "set by the app");
        }
        Object context = api.getCurrentContext();
        // Asked once with the context alone and once with an arbitrary object as the carrier.
        System.out.println("shouldPropagate " + api.shouldPropagateContext(context) + " to carrier " + api.shouldPropagateContext(context, new Object()));
        System.out.println("headerKeys " + api.getPropagationHeaderKeys());

        // Opens a span for a method named by its class path, name and descriptor, with kind
        // INTERNAL; the result may be null, which the print handles.
        ITransaction annotated = Management.startSpan("example/traceapi/TraceApiApp", "work", "(I)V", null, "INTERNAL");
        System.out.println("annotation spanId=" + api.getSpanID() + " txn=" + (annotated == null ? null : annotated.getDescription()));
        // The nested span is ended at once, so the next print shows whether the current span id is
        // back to the annotation span.
        Management.endSpan(Management.startSpan("example/traceapi/TraceApiApp", "nested", "()V", null, "INTERNAL"));
        System.out.println("after nested spanId=" + api.getSpanID());
        ITrackedSpan annotation = api.getCurrentSpan();
        if (annotation != null) {
            annotation.setSpanAttribute("app.after.nested", "on the annotation span");
        }
        Management.endSpan(annotated);

        ITransaction tracing = factory.createTracingTransaction("HttpClient", null, false, true);
        Object span = api.startSpan(tracing, null, false, "CLIENT");
        System.out.println("startSpan " + (span == null ? null : "span") + " spanId=" + api.getSpanID());
        // try-with-resources closes each scope and skips a null one.
        try (IScopeWrapper scope = api.makeSpanCurrent(span)) {
            System.out.println("spanScope " + (scope == null ? null : "open"));
        }
        // Makes current the context captured before the annotation spans.
        try (IScopeWrapper scope = api.makeContextCurrent(context)) {
            System.out.println("contextScope " + (scope == null ? null : "open"));
        }
        tracing.close();
        System.out.println("after spans spanId=" + api.getSpanID() + " context propagates " + api.shouldPropagateContext(api.getCurrentContext()));

        // get blocks until the response arrives; the plain request gives the server's printed
        // headers to compare with the signed one's.
        System.out.println("http status " + http.execute(new HttpGet(url + "/plain"), null).get().getStatusLine().getStatusCode());
        HttpGet signed = new HttpGet(url + "/signed");
        // An Authorization header in the AWS Signature Version 4 form marks this request as
        // signed.
        signed.addHeader("Authorization", "AWS4-HMAC-SHA256 Credential=example");
        System.out.println("http status " + http.execute(signed, null).get().getStatusLine().getStatusCode());
        request.close();

        // Lingers 2000 ms unless the example.linger system property gives another number of
        // milliseconds.
        Thread.sleep(Long.getLong("example.linger", 2000));
        http.close();
        server.stop(0);
    }
}
