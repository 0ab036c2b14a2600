/*
 * Runs TraceApiApp once under the agent before any test and keeps, in static fields, the trace and
 * span ids that the app prints for its request span. Each test then ties lines of the app's output
 * to span lines from the backend through those ids. The shared run is only read, so the tests can
 * run in any order. One test also starts a second run with tracing off and expects noop answers
 * and no spans.
 */
package example.traceapi;

import example.AgentRun;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The trace API that instrumented code reaches through Management, used by {@link TraceApiApp} with the agent
 * attached: what it answers is checked against the spans that reach the backend stand-in.
 */
class TraceApiTest {
    private static AgentRun run;
    private static String traceId;
    private static String spanId;

    @BeforeAll
    static void runTheApp() throws Exception {
        run = AgentRun.run(TraceApiApp.class);
        // Takes a 32-character trace id and a 16-character span id, with flags 01 or 03; group 1
        // and group 2 feed the fields below.
        Matcher request = Pattern.compile("request traceId=(\\w{32}) spanId=(\\w{16}) flags=0[13]").matcher(run.output);
        // Passing the whole output as the message shows what the app printed when the line is
        // missing.
        assertTrue(request.find(), run.output);
        traceId = request.group(1);
        spanId = request.group(2);
    }

    @Test
    void wrapperAnswersForTheLiveSpanAndNoopWhenTracingIsOff() throws Exception {
        assertTrue(run.output.lines().toList().containsAll(List.of("wrapper TraceAPIWrapper", "currentSpan TrackedSpanWrapper",
                "shouldPropagate true to carrier true", "headerKeys [traceparent, tracestate, baggage]")), run.output);
        // The trailing space stops a longer id that merely starts with spanId from matching.
        assertTrue(run.output.contains("after spans spanId=" + spanId + " "), run.output);
        // Exactly one exported span must carry the request ids together with the name and
        // attribute that the app set.
        assertEquals(1, run.spansWith("trace=" + traceId, "id=" + spanId, "name=renamed-request", "app.attr=set by the app").size(), run.backendOutput);
        assertEquals(1, run.spansWith("trace=" + traceId, "parent=" + spanId, "name=HttpClient", "kind=SPAN_KIND_CLIENT").size(), run.backendOutput);

        // A second, separate run; the shared run and its ids stay untouched.
        AgentRun off = AgentRun.run(TraceApiApp.class, "fr.observability.trace.enabled=false");
        assertTrue(off.output.lines().toList().containsAll(List.of("wrapper NoopTraceAPIWrapper", "request traceId=null spanId=null flags=null",
                "currentSpan null", "shouldPropagate false to carrier false", "headerKeys null", "annotation spanId=null txn=TraceApiApp.work",
                "startSpan null spanId=null", "spanScope null", "contextScope null")), off.output);
        assertFalse(off.output.contains("Traceparent"), off.output);
        assertEquals(0, off.spans.size(), off.backendOutput);
    }

    @Test
    void annotationSpanIsAChildOfTheCurrentSpan() {
        Matcher annotation = Pattern.compile("annotation spanId=(\\w{16}) txn=TraceApiApp.work").matcher(run.output);
        assertTrue(annotation.find(), run.output);
        assertEquals(1, run.spansWith("trace=" + traceId, "id=" + annotation.group(1), "parent=" + spanId, "name=SpanAnnotation",
                "kind=SPAN_KIND_INTERNAL", "description=TraceApiApp.work", "tann=example.traceapi.TraceApiApp.work(I)V").size(), run.backendOutput);
        // Nested work must be a child of the annotation span, not of the request span.
        assertEquals(1, run.spansWith("trace=" + traceId, "parent=" + annotation.group(1), "description=TraceApiApp.nested").size(), run.backendOutput);
        assertTrue(run.output.contains("after nested spanId=" + annotation.group(1)), run.output);
        assertEquals(1, run.spansWith("id=" + annotation.group(1), "app.after.nested=on the annotation span").size(), run.backendOutput);
    }

    @Test
    void asyncClientRequestsCarryTheCurrentContextUnlessSignedWithAwsV4() {
        // The ".*" lets other headers come first; the header value must be 00, then the request's
        // trace id and span id, then the flags.
        assertTrue(Pattern.compile("server /plain headers \\{.*Traceparent=\\[00-" + traceId + "-" + spanId + "-0[13]\\]").matcher(run.output).find(), run.output);
        Matcher signed = Pattern.compile("server /signed headers (.*)").matcher(run.output);
        assertTrue(signed.find(), run.output);
        // The AWS4 Authorization header shows that this request was signed, so propagation must
        // have been skipped for it.
        assertTrue(signed.group(1).contains("Authorization=[AWS4-HMAC-SHA256"), signed.group(1));
        assertFalse(signed.group(1).contains("Traceparent"), signed.group(1));
    }
}
