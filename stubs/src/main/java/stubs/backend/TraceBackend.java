/*
 * STAND-IN for the tracing backend that receives the agent's spans (it cannot be had here).
 * An HTTP server on loopback: POST /traces/v1/ takes an OTLP ExportTraceServiceRequest in protobuf,
 * compressed as the request's Content-Encoding says (snappy, gzip or none), and prints each span;
 * any other POST (the context store's uploads) is printed with its path and size. The Basic auth
 * user of each request is printed too. Port: first argument or -Dbackend.port (default 4318).
 */
package stubs.backend;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.InstrumentationLibrarySpans;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.Span;
import org.xerial.snappy.Snappy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class TraceBackend {

    private final HttpServer server;
    private final PrintStream out;
    /** Every span line printed, in arrival order. */
    public final List<String> spans = new CopyOnWriteArrayList<>();
    /** The status the next trace posts are answered with; 200 unless a test sets it. */
    public volatile int status = 200;

    public TraceBackend(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String user = basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else if (path.startsWith("/traces/v1")) {
                String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                ExportTraceServiceRequest request = ExportTraceServiceRequest.parseFrom(decode(body, encoding));
                out.println("POST " + path + " encoding=" + encoding + " user=" + user);
                print(request);
                code = status;
            } else {
                out.println("POST " + path + " user=" + user + " bytes=" + body.length);
            }
        } catch (Exception e) {
            out.println("bad request: " + e);
            code = 400;
        }
        // Every answer is sent with no body (length -1), so a trace post gets only a status code,
        // not the protobuf ExportTraceServiceResponse that an OTLP/HTTP receiver returns in its
        // body.
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static byte[] decode(byte[] body, String encoding) throws IOException {
        if ("snappy".equalsIgnoreCase(encoding)) {
            return Snappy.uncompress(body);
        }
        if ("gzip".equalsIgnoreCase(encoding)) {
            return readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        return body;
    }

    private void print(ExportTraceServiceRequest request) {
        for (ResourceSpans resourceSpans : request.getResourceSpansList()) {
            out.println("resource " + attributes(resourceSpans.getResource().getAttributesList()));
            for (InstrumentationLibrarySpans librarySpans : resourceSpans.getInstrumentationLibrarySpansList()) {
                for (Span span : librarySpans.getSpansList()) {
                    String line = "span trace=" + hex(span.getTraceId()) + " id=" + hex(span.getSpanId())
                            + " parent=" + hex(span.getParentSpanId()) + " name=" + span.getName()
                            + " kind=" + span.getKind() + " status=" + span.getStatus().getCode()
                            + " links=" + span.getLinksCount() + " " + attributes(span.getAttributesList());
                    spans.add(line);
                    out.println(line);
                }
            }
        }
    }

    private static String attributes(List<KeyValue> attributes) {
        StringBuilder sb = new StringBuilder("{");
        for (KeyValue kv : attributes) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(kv.getKey()).append('=').append(value(kv.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String value(AnyValue value) {
        switch (value.getValueCase()) {
            case STRING_VALUE: return value.getStringValue();
            case BOOL_VALUE: return String.valueOf(value.getBoolValue());
            case INT_VALUE: return String.valueOf(value.getIntValue());
            case DOUBLE_VALUE: return String.valueOf(value.getDoubleValue());
            default: return value.toString().trim().replace('\n', ' ');
        }
    }

    private static String hex(ByteString bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String basicAuthUser(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? decoded : decoded.substring(0, colon);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        // The OTLP classes are generated by an older protoc; this only silences protobuf's warning.
        System.setProperty("com.google.protobuf.use_unsafe_pre22_gencode", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 4318);
        TraceBackend backend = new TraceBackend(port, System.out);
        System.out.println("trace backend listening on 127.0.0.1:" + backend.getPort());
    }
}
