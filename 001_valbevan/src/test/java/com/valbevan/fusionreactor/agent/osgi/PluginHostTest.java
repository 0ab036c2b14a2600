package com.valbevan.fusionreactor.agent.osgi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginHostTest {

    private static PluginHost host;

    @BeforeAll
    static void start() throws Exception {
        host = PluginHost.start(null);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void indexedBundlesAllActive() {
        assertEquals(7, host.listBundles().size(), host.listBundles().toString());
        for (String line : host.listBundles()) {
            assertTrue(line.endsWith(" ACTIVE"), line);
        }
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
        final StringBuilder xml = new StringBuilder("<components xmlns:scr=\"http://www.osgi.org/xmlns/scr/v1.1.0\">");
        xml.append("<scr:component name=\"platform\" immediate=\"true\"><implementation class=\"com.valbevan.fusionreactor.osgi.obfuscator.Obfuscator\"/>");
        for (int i = 0; i < services.length; i++) {
            xml.append("<reference name=\"r").append(i).append("\" interface=\"").append(services[i]).append("\"/>");
        }
        xml.append("</scr:component><scr:component name=\"missing\" immediate=\"true\">")
                .append("<implementation class=\"com.valbevan.fusionreactor.osgi.obfuscator.Obfuscator\"/>")
                .append("<reference name=\"nobody\" interface=\"com.valbevan.fusionreactor.osgi.obfuscator.IMissing\"/></scr:component></components>");
        final Bundle bundle = host.getBundleContext().installBundle("test-components", new ByteArrayInputStream(bundle(xml.toString())));
        bundle.start();
        try {
            assertTrue(host.listComponents().contains("platform ACTIVE"), host.listComponents().toString());
            assertTrue(host.listComponents().contains("missing UNSATISFIED_REFERENCE nobody"), host.listComponents().toString());
        } finally {
            bundle.uninstall();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void launchRegistryIsAMapService() throws Exception {
        final Map<String, Object> map = (Map<String, Object>) host.getBundleContext().getService(
                host.getBundleContext().getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)")[0]);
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
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            jar.putNextEntry(new JarEntry("OSGI-INF/components.xml"));
            jar.write(componentXml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
