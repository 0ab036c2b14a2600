/*
 * Runs SpanShipper against a local HTTP backend whose response status is set before each step,
 * checking what push does for each status and what the retry step does once the backoff is forced
 * to end. Each step builds a new shipper, so queues and retry state do not carry over between
 * steps. The steps run in a fixed order because the backend is shared and is stopped for the last
 * step, which is never undone.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper;

import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.capi.license.License;
import com.valbevan.fusionreactor.capi.license.SessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.Configuration;

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.trace.v1.InstrumentationLibrarySpans;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.Span;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;
import stubs.backend.TraceBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shipper's retry and backoff rules against the tracing backend stand-in: a 5xx keeps the batch and starts the
 * backoff, a 400 drops it, a refused connection keeps it; batches kept are sent oldest first once the backoff ends.
 */
class SpanShipperRetryTest {

    /**
     * Shared by every shipper in this class; its status field decides each answer, and its spans
     * list keeps every span line received across all steps.
     */
    private static final TraceBackend BACKEND;

    static {
        try {
            // The backend's own output goes to a buffer that is never read.
            BACKEND = new TraceBackend(0, new PrintStream(new ByteArrayOutputStream()));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // read once, when SpanShipper is initialised
        System.setProperty("fr.observability.trace.endpoint", "http://127.0.0.1:" + BACKEND.getPort() + "/traces/v1/");
    }

    /**
     * Binds every service the shipper needs, with a log service proxy that returns null for each
     * call, and checks that the endpoint came from the system property set above.
     */
    private static SpanShipper shipper() {
        Configuration configuration = new Configuration(new Properties());
        SpanShipper shipper = new SpanShipper();
        shipper.bindConfiguration(configuration);
        shipper.bindHttpService(new HttpFetcherService(configuration));
        shipper.bindSessionProvider(new SessionProvider(configuration));
        shipper.bindLicense(new License(configuration));
        shipper.bindLogService((LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[]{LogService.class},
                (proxy, method, args) -> null));
        assertEquals(System.getProperty("fr.observability.trace.endpoint"), shipper.getEndpoint());
        return shipper;
    }

    /**
     * One request holding a single span named after the argument, so received can count deliveries
     * by name.
     */
    private static ExportTraceServiceRequest batch(String name) {
        return ExportTraceServiceRequest.newBuilder().addResourceSpans(ResourceSpans.newBuilder()
                .addInstrumentationLibrarySpans(InstrumentationLibrarySpans.newBuilder().addSpans(Span.newBuilder().setName(name))))
                .build();
    }

    /** Lets the backoff run out and runs the retry step of the next scheduled run. */
    private static void retryAfterBackoff(SpanShipper shipper) throws Exception {
        // backoff holds a deadline in epoch milliseconds; setting it to zero puts it in the past,
        // and the private processRetryQueue is then run directly instead of waiting for the
        // scheduler.
        Field backoff = SpanShipper.class.getDeclaredField("backoff");
        backoff.setAccessible(true);
        assertTrue(backoff.getLong(shipper) > System.currentTimeMillis(), "a backoff is running");
        backoff.setLong(shipper, 0L);
        Method retry = SpanShipper.class.getDeclaredMethod("processRetryQueue");
        retry.setAccessible(true);
        retry.invoke(shipper);
    }

    private static int received(String name) {
        // The spaces around the name keep a search for "first" from matching a longer name that
        // starts with it.
        return (int) BACKEND.spans.stream().filter(line -> line.contains(" name=" + name + " ")).count();
    }

    @Test
    void serverErrorsAreRetriedAfterTheBackoffBadRequestsDroppedRefusedConnectionsKept() throws Exception {
        // A 400 still reaches the backend once, but the batch is not kept and no retry starts.
        BACKEND.status = 400;
        SpanShipper rejected = shipper();
        rejected.push(batch("bad"));
        assertEquals(1, received("bad"));
        assertEquals(0, rejected.getRequestQueueSize());
        assertFalse(rejected.isInRetryMode());

        BACKEND.status = 503;
        SpanShipper shipper = shipper();
        // A 503: the batch reached the backend once, is kept in the queue, and retry mode is on.
        shipper.push(batch("first"));
        assertEquals(1, received("first"));
        assertEquals(1, shipper.getRequestQueueSize());
        assertTrue(shipper.isInRetryMode());
        // during the backoff a new batch waits behind the kept one, unsent
        shipper.push(batch("second"));
        assertEquals(0, received("second"));
        assertEquals(2, shipper.getRequestQueueSize());

        BACKEND.status = 200;
        // The retry sends both kept batches: "first" now counts 2 in total, "second" counts 1, and
        // "first" arrives before "second".
        retryAfterBackoff(shipper);
        assertEquals(2, received("first"));
        assertEquals(1, received("second"));
        assertTrue(BACKEND.spans.get(BACKEND.spans.size() - 2).contains(" name=first "), "oldest first");
        assertEquals(0, shipper.getRequestQueueSize());
        assertFalse(shipper.isInRetryMode());

        // Stopping the backend makes the connection fail, which keeps the batch rather than
        // dropping it as a 400 does.
        BACKEND.stop();
        SpanShipper refused = shipper();
        refused.push(batch("refused"));
        assertEquals(1, refused.getRequestQueueSize());
        assertTrue(refused.isInRetryMode());
        // The retry fails too, so the queue still holds one batch.
        retryAfterBackoff(refused);
        assertEquals(1, refused.getRequestQueueSize(), "kept at the head while the connection is refused");
    }
}
