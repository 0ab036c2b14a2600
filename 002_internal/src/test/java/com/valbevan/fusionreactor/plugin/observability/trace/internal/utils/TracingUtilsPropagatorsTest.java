/*
 * Checks which propagators TracingUtils.getTracePropagators picks from the
 * fr.observability.trace.propagators property. It does this by reading the header names they
 * write. fields() sets or clears the property before each build, and the log proxy records each
 * logged message, so a test can match the "Registered trace propagators" lines to its calls in
 * order.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.utils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TracingUtilsPropagatorsTest {
    /**
     * JUnit makes a new instance per test, so this list starts empty in each test and index i is
     * the i-th log call.
     */
    private final List<Object> logged = new ArrayList<>();
    /**
     * Records args[1] of every call, the message in log(level, message).
     */
    private final LogService log = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[]{LogService.class},
            (proxy, method, args) -> logged.add(args[1]));

    /** The header names the propagators selected by the setting write. */
    private List<String> fields(String setting) {
        if (setting == null) {
            System.clearProperty("fr.observability.trace.propagators");
        } else {
            System.setProperty("fr.observability.trace.propagators", setting);
        }
        return new ArrayList<>(TracingUtils.getTracePropagators(log).fields());
    }

    @AfterEach
    void clear() {
        System.clearProperty("fr.observability.trace.propagators");
    }

    @Test
    void settingNamesThePropagatorsInItsOrder() {
        // With no setting the default is tracecontext followed by baggage.
        assertEquals(Arrays.asList("traceparent", "tracestate", "baggage"), fields(null));
        // Names match case-insensitively (B3Multi), keep the order given, and a repeated
        // tracecontext appears once.
        assertEquals(Arrays.asList("X-B3-TraceId", "X-B3-SpanId", "X-B3-Sampled", "traceparent", "tracestate", "uber-trace-id"),
                fields("B3Multi,tracecontext,tracecontext,jaeger"));
        assertEquals(Arrays.asList("traceparent", "tracestate", "baggage", "b3", "X-B3-TraceId", "X-B3-SpanId", "X-B3-Sampled",
                "uber-trace-id", "X-Amzn-Trace-Id", "ot-tracer-traceid", "ot-tracer-spanid", "ot-tracer-sampled"), fields("all"));
        // Index 2 is the third call, the one for "all".
        assertEquals("Registered trace propagators: tracecontext, baggage, b3, b3multi, jaeger, xray, ottrace", logged.get(2));
    }

    @Test
    void unknownNamesAreSkippedAndNoneKnownFallsBackToTheDefault() {
        // zipkin is unknown, and " b3" with its leading space and the upper-case ALL match nothing
        // either, so only xray remains.
        assertEquals(Arrays.asList("X-Amzn-Trace-Id"), fields("xray,zipkin, b3,ALL"));
        assertEquals("Registered trace propagators: xray", logged.get(0));
        // A setting with no known name falls back to the default pair.
        assertEquals(Arrays.asList("traceparent", "tracestate", "baggage"), fields("none"));
        assertEquals("Registered trace propagators: tracecontext, baggage", logged.get(1));
    }
}
