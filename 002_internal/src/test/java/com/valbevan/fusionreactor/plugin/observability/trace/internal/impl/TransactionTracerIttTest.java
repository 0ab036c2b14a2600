/*
 * Drives a TransactionTracer and its SdkProvider end to end through Transit, with stub log
 * services and contexts, a scheduler that only collects its tasks, and a span shipper that
 * captures what reaches it. join() binds every dependency, activates both components and then adds
 * the tracer as an opened and closed listener, so each txn() call reaches the tracer. The tests
 * read the shared lists and future to see when the tracer decides and ships, and what it
 * registers. leave() deactivates both components and clears the two system properties so they do
 * not leak into other tests.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.Version;
import com.valbevan.fusionreactor.capi.license.License;
import com.valbevan.fusionreactor.capi.license.SessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.Configuration;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.ISpanShipper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.store.TrackedSpanStore;
import com.valbevan.fusionreactor.server.discovery.api.ServerLookup;

import io.opentelemetry.proto.trace.v1.Span;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ITT through the tracer as the plugin joins it, on a scheduler whose refresh the test runs.
 */
class TransactionTracerIttTest {
    /**
     * The tracer listens on this Transit, so each transaction opened and closed here passes
     * through it.
     */
    private final Transit transit = new Transit();
    /**
     * Tasks handed to the scheduler; none runs unless the test calls it, which makes index 0 the
     * refresh the test triggers.
     */
    private final List<Runnable> scheduled = new ArrayList<>();
    /**
     * Transactions given to the shipper's add(BaseTransaction); the ITT path must leave this
     * empty.
     */
    private final List<BaseTransaction> shipped = new CopyOnWriteArrayList<>();
    /** What the tracer has registered and not yet unregistered. */
    private final List<Object> registered = new CopyOnWriteArrayList<>();
    /**
     * Completed by the first add(List<Span>) call; later calls leave the first batch in place, and
     * the test waits on it with a timeout.
     */
    private final CompletableFuture<List<Span>> ittSpans = new CompletableFuture<>();
    private final TransactionTracer tracer = new TransactionTracer();
    private final SdkProvider sdk = new SdkProvider();

    /**
     * Same proxy with a no-op unregister action.
     */
    private static <T> T stub(Class<T> type, Object answer) {
        return stub(type, answer, () -> { });
    }

    /** A stand-in that answers what fits, and runs onUnregister when unregistered. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer, Runnable onUnregister) {
        // Every call on the proxy returns answer when the method's return type accepts it and null
        // otherwise, e.g. stub(ComponentContext.class, bundleContext) returns bundleContext from a
        // method returning BundleContext.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Matched by name, so a method called unregister on any proxied interface runs the
            // action.
            if (method.getName().equals("unregister")) {
                onUnregister.run();
            }
            return answer != null && method.getReturnType().isInstance(answer) ? answer : null;
        });
    }

    @BeforeEach
    void join() {
        // With at most 2 per window, Failing and Slow are picked and the third master, PastLimit,
        // gets no _REASON.
        System.setProperty("fr.observability.trace.itt.txn.max", "2");
        // Slow runs at least 80 ms, past this 50 ms threshold, so it is marked SLO.
        System.setProperty("fr.gcs.datapack.longest.threshold", "50");
        Configuration configuration = new Configuration(new Properties());
        LogService log = stub(LogService.class, null);
        ComponentContext context = stub(ComponentContext.class, stub(BundleContext.class, null));
        sdk.bindConfiguration(configuration);
        sdk.bindServerLookup(new ServerLookup());
        sdk.bindLogService(log);
        sdk.bindVersion(new Version());
        sdk.activate(context);
        // With a ratio of 0 no root is sampled, so every master here is unsampled and can only
        // reach the shipper on the ITT path.
        sdk.changeTraceSampleRatio(0);

        tracer.bindConfiguration(configuration);
        tracer.bindLogService(log);
        tracer.bindTransit(transit);
        // Delays are ignored and the cancel handle does nothing; the task is only stored.
        tracer.bindScheduler((task, initialDelay, delay) -> {
            scheduled.add(task);
            return () -> { };
        });
        tracer.bindSpanStore(new TrackedSpanStore());
        tracer.bindSessionProvider(new SessionProvider(configuration));
        tracer.bindLicense(new License(configuration));
        tracer.bindSdkProvider(sdk);
        tracer.bindSpanShipper(new ISpanShipper() {
            public void add(BaseTransaction transaction) {
                shipped.add(transaction);
            }

            public void add(List<Span> spans) {
                ittSpans.complete(spans);
            }

            public void close() {
            }
        });
        // Each call on this bundle context is recorded as a registration of its first argument,
        // and the returned registration removes that argument again on unregister.
        tracer.activate(stub(ComponentContext.class, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BundleContext.class},
                (bundle, method, args) -> {
                    registered.add(args[0]);
                    return stub(ServiceRegistration.class, null, () -> registered.remove(args[0]));
                })));
        // The listeners are added after activate, so the tracer is fully bound before the first
        // transaction.
        transit.addOpenedListener(tracer);
        transit.addClosedListener(tracer);
    }

    @AfterEach
    void leave() {
        tracer.deactivate(null);
        sdk.deactivate(null);
        System.clearProperty("fr.observability.trace.itt.txn.max");
        System.clearProperty("fr.gcs.datapack.longest.threshold");
    }

    /**
     * Passes true only when no transaction is active, i.e. for the outer call; txn calls made
     * inside body open while t is open and so become its descendants.
     */
    private BaseTransaction txn(String flavour, Consumer<BaseTransaction> body) {
        BaseTransaction t = transit.buildTransaction(null, flavour, transit.getActiveTransaction() == null);
        transit.txnOpen(t);
        body.accept(t);
        transit.txnClose(t);
        return t;
    }

    /**
     * A trapped throwable is what gives a transaction the ERR reason.
     */
    private static void fail(BaseTransaction t) {
        t.setTrappedThrowable(new IllegalStateException());
    }

    @Test
    void unsampledErrorAndSlowMastersAreShippedAtTheNextRefreshWithTheirDescendants() throws Exception {
        // Failing gets one uemScript child holding a Part, then 120 direct Part children.
        BaseTransaction failing = txn("Failing", t -> {
            fail(t);
            txn("uemScript", u -> txn("Part", p -> { }));
            for (int i = 0; i < 120; i++) {
                txn("Part", p -> { });
            }
        });
        BaseTransaction slow = txn("Slow", t -> {
            // Parks in 10 ms steps and re-checks the clock, since parkNanos may return early,
            // until 80 ms have passed.
            for (long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(80); System.nanoTime() < end; ) {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
            }
        });
        BaseTransaction pastLimit = txn("PastLimit", TransactionTracerIttTest::fail);

        // with its 120 children it may be slow too
        assertEquals("ERR", ((List<?>) failing.getInternalProperty("_REASON")).get(0));
        assertEquals(Arrays.asList("SLO"), slow.getInternalProperty("_REASON"));
        assertNull(pastLimit.getInternalProperty("_REASON"));
        // Marking happens at close, but shipping waits for the refresh.
        assertTrue(shipped.isEmpty());

        // the refresh ships both, each with at most the child limit (100) of spans from its tree, uem ones left out
        scheduled.get(0).run();
        // Waits at most 10 seconds for the batch sent by the refresh.
        List<Span> spans = ittSpans.get(10, TimeUnit.SECONDS);
        // 101 = Failing's 100 (its root plus 99 Part children, the uem branch dropped) + Slow's 1.
        assertEquals(101, spans.size());
        Span root = spans.get(0);
        assertEquals("Failing", root.getName());
        assertTrue(root.getAttributesList().stream().anyMatch(a -> a.getKey().equals("is_unsampled_ITT") && a.getValue().getBoolValue()));
        assertEquals(99, spans.stream().filter(s -> s.getName().equals("Part") && s.getParentSpanId().equals(root.getSpanId())).count());
        // Slow's span follows Failing's block of 100, so it sits at index 100.
        assertEquals("Slow", spans.get(100).getName());

        // and opens a new window
        assertEquals(Arrays.asList("ERR"), txn("NextWindow", TransactionTracerIttTest::fail).getInternalProperty("_REASON"));
    }

    @Test
    void deactivateUnregistersEveryServiceTheTracerRegistered() {
        // Activation registered three services through the bundle context.
        assertEquals(3, registered.size());
        tracer.deactivate(null);
        // Every registration was unregistered, so nothing is left.
        assertEquals(Arrays.asList(), registered);
    }
}
