package com.valbevan.fusionreactor.plugin.observability.trace.internal;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

/**
 * The base resource that can be used on any information flow from FusionReactor
 */
public class FusionReactorResource {
    /**
     * Set on every create call and read by the supplier methods, which take no arguments.
     * logService may be null.
     */
    private static IServerLookup serverLookup;
    private static LogService logService;

    /**
     * The main create (this will accept and add all known details: OS, process, server, user labels and the
     * instance/job details from the configuration)
     */
    public static Resource create(IConfiguration configuration, IServerLookup serverLookup, LogService logService) {
        // These must be assigned before the merges below, because addServer and addUserLabels read
        // them.
        FusionReactorResource.serverLookup = serverLookup;
        FusionReactorResource.logService = logService;

        // On a shared key the later resource wins. User labels override the OS, process and server
        // details, and the instance details override everything.
        Resource result = Resource.getDefault();
        result = merge(FusionReactorResource::addOs, result);
        result = merge(FusionReactorResource::addProcess, result);
        result = merge(FusionReactorResource::addServer, result);
        result = merge(FusionReactorResource::addUserLabels, result);
        // Not routed through merge because it needs arguments. A failure keeps everything merged
        // so far and only logs.
        try {
            result = result.merge(addInstance(configuration.getStringValueOrDefault("name", null),
                configuration.getStringValueOrDefault("hostname", null),
                configuration.getStringValueOrDefault("cloud.group", null)));
        } catch (Throwable t) {
            if (logService != null)
                logService.log(LogService.LOG_DEBUG, "Failed to add instance/job to resource.", t);
        }
        return result;
    }

    private static Resource addInstance(String serviceName, String instanceName, String cloudGroup) {
        AttributesBuilder attributesBuilder = Attributes.builder();
        attributesBuilder.put(ResourceAttributes.SERVICE_NAME, serviceName);
        attributesBuilder.put("job", serviceName);
        attributesBuilder.put("instance", instanceName);
        // The group attribute is only set when configured, while job always mirrors the service
        // name.
        if (cloudGroup != null) {
            attributesBuilder.put("group", cloudGroup);
        }

        return Resource.create(attributesBuilder.build());
    }

    /**
     * Add information about the discovered server this runs on
     * @return an {@link Resource} with the details, or null if the server is unknown
     */
    private static Resource addServer() {
        IServer server = serverLookup.getServer();
        // An unrecognised server adds nothing rather than a placeholder name.
        if (server.getServer() == Server.UNKNOWN) {
            return null;
        }

        AttributesBuilder attributesBuilder = Attributes.builder();
        attributesBuilder.put("fusionreactor.server.name", server.getServer().name());
        attributesBuilder.put("fusionreactor.server.version", server.getVersion());

        return Resource.create(attributesBuilder.build());
    }

    /**
     * Add information about the OS this is running on.
     *
     * @return an {@link Resource} with the details
     */
    private static Resource addOs() {
        // A missing property falls back to "UNKNOWN". For example, os.name "Linux" and os.version
        // "5.15" give os.type "LINUX" and the description "Linux 5.15".
        final String OS = Optional.ofNullable(System.getProperty("os.name")).orElse("UNKNOWN");
        final String OS_VERSION = Optional.ofNullable(System.getProperty("os.version")).orElse("UNKNOWN");

        AttributesBuilder attributesBuilder = Attributes.builder();
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        attributesBuilder.put(ResourceAttributes.OS_TYPE, OS.toUpperCase(Locale.ROOT));
        attributesBuilder.put(ResourceAttributes.OS_DESCRIPTION, String.format("%s %s", OS, OS_VERSION));

        return Resource.create(attributesBuilder.build());
    }

    /**
     * Add information about the process this is running in. This will capture the exec path (and the args if
     * enabled), the pid, the runtime version and name, as well as the VM vendor and name.
     *
     * @return an {@link Resource} with the details
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static Resource addProcess() {
        AttributesBuilder attributesBuilder = Attributes.builder();
        Properties props = System.getProperties();
        // Derived from java.home: "/opt/jdk" gives "/opt/jdk/bin/java", with ".exe" appended on
        // Windows.
        final String JAVA = props.get("java.home") + "/bin/java";
        final String EXEC = OSUtils.isWindows() ? JAVA + ".exe" : JAVA;

        attributesBuilder.put(ResourceAttributes.PROCESS_EXECUTABLE_PATH, EXEC);

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        // JVM arguments are only recorded when this system property is "true".
        if (Boolean.getBoolean("fr.observability.trace.attributes.resource.process_command_line")) {
            attributesBuilder.put(ResourceAttributes.PROCESS_COMMAND_LINE,
                EXEC + " " + String.join(" ", runtimeMXBean.getInputArguments()));
        }

        // The runtime name is read as "pid@host", so "4242@web1" gives pid 4242. If the pid cannot
        // be parsed, merge drops the whole process resource.
        String[] name = runtimeMXBean.getName().split("@");
        attributesBuilder.put(ResourceAttributes.PROCESS_PID, Integer.parseInt(name[0]));

        Object versionString = props.get("java.runtime.version");
        attributesBuilder.put(ResourceAttributes.PROCESS_RUNTIME_VERSION, (String) versionString);

        String description = runtimeMXBean.getVmVendor() + " " + runtimeMXBean.getVmName() + " " + versionString;
        attributesBuilder.put(ResourceAttributes.PROCESS_RUNTIME_DESCRIPTION, description);

        Object runtime = props.get("java.runtime.name");
        attributesBuilder.put(ResourceAttributes.PROCESS_RUNTIME_NAME, (String) runtime);

        return Resource.create(attributesBuilder.build());
    }

    /**
     * This will add labels/attributes that the user has passed into the resource.
     * The labels are read from system properties.
     *
     * @return an {@link Resource} with the details, or null if there are no labels
     */
    private static Resource addUserLabels() {
        // An unset property gives an empty string. The defaults are at most 8 labels, "," between
        // labels and ":" between key and value.
        String userLabelsString = System.getProperty("fr.observability.trace.labels", "");

        Map<String, String> labels = ObservabilityUtils.parseCustomerLabels(userLabelsString,
                Integer.getInteger("fr.observability.trace.labels.maximum", 8),
                System.getProperty("fr.observability.trace.labels.separator.list", ","),
                System.getProperty("fr.observability.trace.labels.separator.keyvalue", ":"),
                ObservabilityUtils.ObservabilityType.TRACE,
                logService);

        // Returning null leaves the resource unchanged when merged.
        if (labels == null || labels.isEmpty()) {
            return null;
        }

        AttributesBuilder attributesBuilder = Attributes.builder();

        for (Map.Entry<String, String> entry : labels.entrySet()) {
            attributesBuilder.put(entry.getKey(), entry.getValue());
        }

        return Resource.create(attributesBuilder.build());
    }

    /**
     * Utility to safely get the data needed for the original resource
     * @param getter the {@link Supplier} to get the resource to merge
     * @param original the original resource to merge
     * @return the merged resource
     */
    private static Resource merge(Supplier<Resource> getter, Resource original) {
        // Any Throwable from the getter is logged at debug level, and the original resource is
        // returned as it was.
        try {
            return original.merge(getter.get());
        } catch (Throwable t) {
            if (logService != null) {
                logService.log(LogService.LOG_DEBUG, "Failed to get details", t);
            }
        }
        return original;
    }
}
