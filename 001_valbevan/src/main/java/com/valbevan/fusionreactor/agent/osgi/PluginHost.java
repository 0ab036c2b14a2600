package com.valbevan.fusionreactor.agent.osgi;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.api.Version;
import com.valbevan.fusionreactor.capi.http.HttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.license.License;
import com.valbevan.fusionreactor.capi.license.SessionProvider;
import com.valbevan.fusionreactor.osgi.ContextStore;
import com.valbevan.fusionreactor.osgi.IContextStore;
import com.valbevan.fusionreactor.osgi.configuration.Configuration;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.osgi.obfuscator.Obfuscator;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.plugin.toolkit.thread.Scheduler;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.ServerLookup;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the agent's OSGi plugins in an embedded Felix framework. The system bundle exports the agent packages that
 * the plugins import, and the host registers the platform services their components reference, the transit service
 * it is given, and the launch registry (a {@link Map} service with {@code LaunchRegistry=true}). Transaction listener
 * services registered in the framework are added to the transit, and removed when they go.
 * <p>
 * The bundles ship in the agent jar under {@value #BUNDLES}; {@value #INDEX} lists them in start order. Every such
 * index on the class path is read, in class path order, so another jar can add bundles of its own with an index
 * beside them (a shaded jar can append the indexes into one).
 */
public class PluginHost {

    /**
     * The folder of the bundle jars in the agent jar.
     */
    public static final String BUNDLES = "/bundles/";

    /**
     * The list of bundle jars to install and start, one name a line (a path relative to the index), in start order;
     * # starts a comment.
     */
    public static final String INDEX = BUNDLES + "index.list";

    /**
     * The agent packages that the system bundle exports to the plugins.
     */
    static final String SYSTEM_PACKAGES_EXTRA = String.join(",",
            "com.valbevan.apm.transit.api",
            "com.valbevan.apm.transit.api.ex",
            "com.valbevan.apm.transit.api.gate",
            "com.valbevan.apm.transit.api.hook",
            "com.valbevan.apm.transit.service",
            "com.valbevan.apm.transit.txn",
            "com.valbevan.fusionreactor.api",
            "com.valbevan.fusionreactor.capi.eventsnapshot",
            "com.valbevan.fusionreactor.capi.http",
            "com.valbevan.fusionreactor.capi.license",
            "com.valbevan.fusionreactor.capi.profile",
            "com.valbevan.fusionreactor.jdbc",
            "com.valbevan.fusionreactor.osgi",
            "com.valbevan.fusionreactor.osgi.configuration",
            "com.valbevan.fusionreactor.osgi.fwh",
            "com.valbevan.fusionreactor.osgi.obfuscator",
            "com.valbevan.fusionreactor.plugin.toolkit.thread",
            "com.valbevan.fusionreactor.server.discovery.api",
            "com.valbevan.fusionreactor.toolkit");

    private static final String[] COMPONENT_STATES = {"UNSATISFIED_CONFIGURATION", "UNSATISFIED_REFERENCE", "SATISFIED", "ACTIVE",
            "FAILED_ACTIVATION"};

    private final File storage;
    private final Framework framework;
    private final Scheduler scheduler = new Scheduler(2);
    private final Map<String, Object> launchRegistry = new ConcurrentHashMap<>();
    private ServiceTracker<Object, Object> listeners;

    private PluginHost(final File storage, final Framework framework) {
        this.storage = storage;
        this.framework = framework;
    }

    /**
     * Starts the framework, registers the platform services and the transit, and installs and starts the bundles
     * that {@value #INDEX} lists.
     *
     * @param transit the transit service (an {@link ITransit}; a {@link Transit} also gets the listener services),
     *                or null for none
     * @return the running host
     */
    public static PluginHost start(final Object transit) throws IOException, BundleException {
        // Threads inherit the daemon flag of the thread that makes them, and some framework and bundle threads do
        // not set it: they are started from a daemon thread so that they never keep the application's JVM alive.
        final Object[] result = new Object[1];
        final Thread starter = new Thread(() -> {
            try {
                result[0] = startHere(transit);
            } catch (IOException | BundleException | RuntimeException | Error e) {
                result[0] = e;
            }
        }, "fr-plugin-host");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BundleException("interrupted while the plugin host started", e);
        }
        if (result[0] instanceof IOException) {
            throw (IOException) result[0];
        } else if (result[0] instanceof BundleException) {
            throw (BundleException) result[0];
        } else if (result[0] instanceof RuntimeException) {
            throw (RuntimeException) result[0];
        } else if (result[0] instanceof Error) {
            throw (Error) result[0];
        }
        return (PluginHost) result[0];
    }

    private static PluginHost startHere(final Object transit) throws IOException, BundleException {
        final IConfiguration configuration = Configuration.load();
        final File storage = Files.createTempDirectory("fr-osgi").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(storage), "fr-osgi-cleanup"));
        final Map<String, String> properties = new HashMap<>();
        properties.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES_EXTRA);
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "sun.*,com.sun.*");
        properties.put("felix.log.level", "1");
        final PluginHost host = new PluginHost(storage, new FrameworkFactory().newFramework(properties));
        try {
            host.framework.init();
            host.registerServices(configuration, transit);
            if (transit instanceof Transit) {
                host.trackListeners((Transit) transit);
            }
            host.framework.start();
            host.installBundles();
        } catch (IOException | BundleException | RuntimeException e) {
            host.stop();
            throw e;
        }
        return host;
    }

    private void registerServices(final IConfiguration configuration, final Object transit) {
        final BundleContext context = framework.getBundleContext();
        final IHttpFetcherService httpService = new HttpFetcherService(configuration);
        context.registerService(IConfiguration.class, configuration, null);
        context.registerService(IScheduler.class, scheduler, null);
        context.registerService(ILicense.class, new License(configuration), null);
        context.registerService(ISessionProvider.class, new SessionProvider(configuration), null);
        context.registerService(IHttpFetcherService.class, httpService, null);
        context.registerService(IContextStore.class, new ContextStore(configuration, httpService), null);
        context.registerService(IServerLookup.class, new ServerLookup(), null);
        context.registerService(IObfuscator.class, new Obfuscator(), null);
        context.registerService(IVersion.class, new Version(), null);
        final Hashtable<String, Object> launch = new Hashtable<>();
        launch.put("LaunchRegistry", Boolean.TRUE);
        context.registerService(Map.class.getName(), launchRegistry, launch);
        if (transit != null) {
            context.registerService(ITransit.class.getName(), transit, null);
        }
    }

    /**
     * Adds each transaction listener service to the transit, for each listener interface it is registered under, and
     * removes it when the service goes.
     */
    private void trackListeners(final Transit transit) throws BundleException {
        final BundleContext context = framework.getBundleContext();
        final String filter = "(|(objectClass=" + ITransactionOpenedListener.class.getName() + ")(objectClass="
                + ITransactionClosedListener.class.getName() + ")(objectClass=" + ITransactionErrorListener.class.getName() + "))";
        try {
            listeners = new ServiceTracker<>(context, context.createFilter(filter), new ServiceTrackerCustomizer<Object, Object>() {
                @Override
                public Object addingService(final ServiceReference<Object> reference) {
                    final Object listener = context.getService(reference);
                    final List<?> names = names(reference);
                    if (names.contains(ITransactionOpenedListener.class.getName())) {
                        transit.addOpenedListener((ITransactionOpenedListener) listener);
                    }
                    if (names.contains(ITransactionClosedListener.class.getName())) {
                        transit.addClosedListener((ITransactionClosedListener) listener);
                    }
                    if (names.contains(ITransactionErrorListener.class.getName())) {
                        transit.addErrorListener((ITransactionErrorListener) listener);
                    }
                    return listener;
                }

                @Override
                public void modifiedService(final ServiceReference<Object> reference, final Object listener) {
                }

                @Override
                public void removedService(final ServiceReference<Object> reference, final Object listener) {
                    final List<?> names = names(reference);
                    if (names.contains(ITransactionOpenedListener.class.getName())) {
                        transit.removeOpenedListener((ITransactionOpenedListener) listener);
                    }
                    if (names.contains(ITransactionClosedListener.class.getName())) {
                        transit.removeClosedListener((ITransactionClosedListener) listener);
                    }
                    if (names.contains(ITransactionErrorListener.class.getName())) {
                        transit.removeErrorListener((ITransactionErrorListener) listener);
                    }
                    context.ungetService(reference);
                }
            });
        } catch (InvalidSyntaxException e) {
            throw new BundleException("bad listener filter " + filter, e);
        }
        listeners.open();
    }

    private static List<?> names(final ServiceReference<?> reference) {
        return Arrays.asList((String[]) reference.getProperty(Constants.OBJECTCLASS));
    }

    private void installBundles() throws IOException, BundleException {
        final BundleContext context = framework.getBundleContext();
        final List<Bundle> installed = new ArrayList<>();
        for (URL jar : readIndex()) {
            try (InputStream in = jar.openStream()) {
                final String path = jar.getPath();
                installed.add(context.installBundle(BUNDLES.substring(1) + path.substring(path.lastIndexOf('/') + 1), in));
            }
        }
        for (Bundle bundle : installed) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
    }

    /**
     * @return the bundle jars that every {@value #INDEX} on the class path lists, each found beside its index
     */
    private static List<URL> readIndex() throws IOException {
        final List<URL> jars = new ArrayList<>();
        final Enumeration<URL> indexes = PluginHost.class.getClassLoader().getResources(INDEX.substring(1));
        if (!indexes.hasMoreElements()) {
            throw new IOException(INDEX + " is not in the agent");
        }
        while (indexes.hasMoreElements()) {
            final URL index = indexes.nextElement();
            try (InputStream in = index.openStream()) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        jars.add(new URL(index, line));
                    }
                }
            }
        }
        return jars;
    }

    /**
     * Stops the framework and the scheduler, and deletes the framework's storage.
     */
    public void stop() {
        if (listeners != null) {
            listeners.close();
        }
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (BundleException | InterruptedException e) {
            // the framework is left to the JVM's exit
        }
        scheduler.shutdown();
        delete(storage);
    }

    private static void delete(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * @return the system bundle's context
     */
    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    /**
     * @return the launch registry, which the plugin's test suite collector writes itself into
     */
    public Map<String, Object> getLaunchRegistry() {
        return launchRegistry;
    }

    /**
     * @return one line per bundle: symbolic name, version and state
     */
    public List<String> listBundles() {
        final List<String> lines = new ArrayList<>();
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            lines.add(bundle.getSymbolicName() + " " + bundle.getVersion() + " " + bundleState(bundle.getState()));
        }
        return lines;
    }

    private static String bundleState(final int state) {
        switch (state) {
            case Bundle.INSTALLED:
                return "INSTALLED";
            case Bundle.RESOLVED:
                return "RESOLVED";
            case Bundle.STARTING:
                return "STARTING";
            case Bundle.STOPPING:
                return "STOPPING";
            case Bundle.ACTIVE:
                return "ACTIVE";
            default:
                return "UNINSTALLED";
        }
    }

    /**
     * Asks the Service Component Runtime for the state of every component.
     *
     * @return one line per component configuration: component name, state, and for an unsatisfied one the names of
     * its unsatisfied references; a component with no configuration is DISABLED or NO_CONFIGURATION
     */
    public List<String> listComponents() {
        final String runtime = "org.osgi.service.component.runtime.ServiceComponentRuntime";
        final BundleContext context = framework.getBundleContext();
        final ServiceReference<?> reference = context.getServiceReference(runtime);
        if (reference == null) {
            return Collections.emptyList();
        }
        final Object scr = context.getService(reference);
        try {
            // SCR's API classes live in the framework, not beside this class: they are reached by reflection.
            final Class<?> api = reference.getBundle().loadClass(runtime);
            final Method descriptions = api.getMethod("getComponentDescriptionDTOs", Bundle[].class);
            final Class<?> descriptionType = api.getClassLoader().loadClass("org.osgi.service.component.runtime.dto.ComponentDescriptionDTO");
            final Method configurations = api.getMethod("getComponentConfigurationDTOs", descriptionType);
            final Method enabled = api.getMethod("isComponentEnabled", descriptionType);
            final List<String> lines = new ArrayList<>();
            for (Object description : (Collection<?>) descriptions.invoke(scr, (Object) new Bundle[0])) {
                final String name = (String) description.getClass().getField("name").get(description);
                final Collection<?> configs = (Collection<?>) configurations.invoke(scr, description);
                if (configs.isEmpty()) {
                    lines.add(name + " " + (Boolean.TRUE.equals(enabled.invoke(scr, description)) ? "NO_CONFIGURATION" : "DISABLED"));
                }
                for (Object config : configs) {
                    final int state = config.getClass().getField("state").getInt(config);
                    final StringBuilder line = new StringBuilder(name).append(' ')
                            .append(COMPONENT_STATES[Integer.numberOfTrailingZeros(state)]);
                    final Object unsatisfied = config.getClass().getField("unsatisfiedReferences").get(config);
                    for (int i = 0; unsatisfied != null && i < Array.getLength(unsatisfied); i++) {
                        final Object ref = Array.get(unsatisfied, i);
                        line.append(i == 0 ? " " : ",").append(ref.getClass().getField("name").get(ref));
                    }
                    lines.add(line.toString());
                }
            }
            return lines;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot query " + runtime, e);
        } finally {
            context.ungetService(reference);
        }
    }
}
