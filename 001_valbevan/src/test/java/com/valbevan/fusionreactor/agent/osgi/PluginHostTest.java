/*
 * Tests a plugin host started once for the whole class around a shared Transit. The tests check
 * that every indexed bundle becomes ACTIVE without adding non-daemon threads, and that platform
 * services satisfy declarative component references. They also check that listener services
 * registered in the bundle context join and leave the transit, and that the launch registry is
 * offered as a Map service. The start hook records which non-daemon threads starting the host
 * adds, and the stop hook stops the host after all tests. The component test installs a bundle
 * built in memory from a manifest and a component XML entry.
 */
package com.valbevan.fusionreactor.agent.osgi;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginHostTest {

    /**
     * The same instance goes to the host and is compared with the ITransit service, so it is
     * static and every test shares it.
     */
    private static final Transit transit = new Transit();
    private static PluginHost host;
    private static Set<Thread> keepAlive;

    @BeforeAll
    static void start() throws Exception {
        // Taken before the start so that, after removeAll, keepAlive holds only threads that
        // starting the host created, not the test runner's own.
        final Set<Thread> before = nonDaemonThreads();
        host = PluginHost.start(transit);
        keepAlive = nonDaemonThreads();
        keepAlive.removeAll(before);
    }

    private static Set<Thread> nonDaemonThreads() {
        // Only non-daemon threads are kept, since daemon threads do not stop the JVM from exiting.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).collect(Collectors.toSet());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void indexedBundlesAllActive() {
        // At least seven bundles must be listed; the listing itself is the failure message, so a
        // failure shows what came up.
        assertTrue(host.listBundles().size() >= 7, host.listBundles().toString());
        for (String line : host.listBundles()) {
            // Each listing line ends with a space and the bundle's state.
            assertTrue(line.endsWith(" ACTIVE"), line);
        }
        assertTrue(keepAlive.isEmpty(), "threads that keep the JVM alive: " + keepAlive);
    }

    /**
     * A component that references every platform service activates; one that references a service nobody
     * provides is listed as unsatisfied, naming the reference.
     */
    @Test
    void platformServicesSatisfyComponentReferences() throws Exception {
        final String[] services = {"com.valbevan.fusionreactor.osgi.configuration.IConfiguration",
                "com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler", "com.valbevan.fusionreactor.capi.license.ILicense",
                "com.valbevan.fusionreactor.capi.license.ISessionProvider", "com.valbevan.fusionreactor.capi.http.IHttpFetcherService",
                "com.valbevan.fusionreactor.osgi.IContextStore", "com.valbevan.fusionreactor.server.discovery.api.IServerLookup",
                "com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator", "com.valbevan.fusionreactor.api.IVersion"};
        // The platform component gets one reference per service, r0 to r8 for the nine names, and
        // it must activate only if every one of them is registered.
        final StringBuilder xml = new StringBuilder("<components xmlns:scr=\"http://www.osgi.org/xmlns/scr/v1.1.0\">");
        xml.append("<scr:component name=\"platform\" immediate=\"true\"><implementation class=\"com.valbevan.fusionreactor.osgi.obfuscator.Obfuscator\"/>");
        for (int i = 0; i < services.length; i++) {
            xml.append("<reference name=\"r").append(i).append("\" interface=\"").append(services[i]).append("\"/>");
        }
        // IMissing is registered by nobody, so this component must stay unsatisfied and be listed
        // together with its reference name.
        xml.append("</scr:component><scr:component name=\"missing\" immediate=\"true\">")
                .append("<implementation class=\"com.valbevan.fusionreactor.osgi.obfuscator.Obfuscator\"/>")
                .append("<reference name=\"nobody\" interface=\"com.valbevan.fusionreactor.osgi.obfuscator.IMissing\"/></scr:component></components>");
        // installBundle leaves the bundle installed but not started, so start is called next to
        // activate its components.
        final Bundle bundle = host.getBundleContext().installBundle("test-components", new ByteArrayInputStream(bundle(xml.toString())));
        bundle.start();
        try {
            assertTrue(host.listComponents().contains("platform ACTIVE"), host.listComponents().toString());
            assertTrue(host.listComponents().contains("missing UNSATISFIED_REFERENCE nobody"), host.listComponents().toString());
        } finally {
            // Uninstalled in finally so that its components do not remain in the host the other
            // tests share.
            bundle.uninstall();
        }
    }

    /**
     * A listener service reaches the transit for the interfaces it is registered under, and leaves it when it goes.
     */
    @Test
    void listenerServicesJoinAndLeaveTheTransit() {
        final Object transitService = host.getBundleContext().getService(host.getBundleContext().getServiceReference(ITransit.class));
        assertEquals(transit, transitService);
        class Listener implements ITransactionOpenedListener, ITransactionClosedListener {
            public void hasOpened(final BaseTransaction transaction) {
            }

            public void hasClosed(final BaseTransaction transaction) {
            }
        }
        final Listener listener = new Listener();
        // The listener is registered only under the opened-listener name, although it implements
        // both interfaces, so the transit must follow the registered names rather than the
        // object's type.
        final ServiceRegistration<?> registration = host.getBundleContext().registerService(
                new String[]{ITransactionOpenedListener.class.getName()}, listener, null);
        assertTrue(transit._getTransactionLifecycleWhiteboardListeners().contains(listener));
        assertFalse(transit.getClosedListeners().contains(listener), "not registered as a closed listener");
        registration.unregister();
        assertFalse(transit._getTransactionLifecycleWhiteboardListeners().contains(listener));
    }

    @Test
    @SuppressWarnings("unchecked")
    void launchRegistryIsAMapService() throws Exception {
        final Map<String, Object> map = (Map<String, Object>) host.getBundleContext().getService(
                host.getBundleContext().getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)")[0]);
        // The value is written through the service and read back through getLaunchRegistry, which
        // shows both reach the same map.
        map.put("k", this);
        assertEquals(this, host.getLaunchRegistry().get("k"));
    }

    private static byte[] bundle(final String componentXml) throws IOException {
        final Manifest manifest = new Manifest();
        final Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "test.components");
        main.putValue("Service-Component", "OSGI-INF/components.xml");
        main.putValue("Import-Package", String.join(",", Arrays.asList("com.valbevan.fusionreactor.osgi.obfuscator",
                "com.valbevan.fusionreactor.osgi.configuration")));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Passing the manifest here writes it as the jar's first entry; closing the stream before
        // toByteArray completes the archive.
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            jar.putNextEntry(new JarEntry("OSGI-INF/components.xml"));
            jar.write(componentXml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
