/*
 * Builds the OpenTelemetry SDK when the component activates, and shuts down its tracer provider
 * when it deactivates. The four mandatory services must be bound before activate, which uses them
 * for the resource, the propagators, logging and the tracer version. The SDK gets a
 * SwitchableSampler, so changeTraceSampleRatio replaces only that sampler's delegate and leaves
 * the built SDK and tracer as they are. activate also gives the resource and the instrumentation
 * library to ProtobufSpanConverter's static setters, so shipped spans describe the same process
 * and tracer.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.FusionReactorResource;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.ProtobufSpanConverter;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.SpanShipper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.utils.TracingUtils;
import com.valbevan.fusionreactor.sdk.ISdkProvider;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.InstrumentationLibraryInfo;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Builds the OpenTelemetry SDK the plugin traces with: the resource describes this process and
 * server, root spans are sampled by ratio (the rest recorded only), and contexts travel with the
 * configured propagators. Spans are not exported by the SDK: sampled transactions go to the span
 * shipper, whose converter takes the resource and instrumentation library set here.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ISdkProvider.class)
public class SdkProvider implements ISdkProvider {

    /**
     * Used both as the tracer name and as the instrumentation library name, so the two always
     * match.
     */
    private static final String INSTRUMENTATION_NAME = "FusionReactor";

    /**
     * The default 0.05 samples about 1 trace id in 20; the tracing configuration event changes it.
     */
    private static final double SAMPLING_RATIO = Double.parseDouble(System.getProperty("fr.observability.trace.sampling.ratio", "0.05"));

    /**
     * Mandatory and unary: the component is activated only once one configuration is bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IServerLookup serverLookup;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IVersion version;

    /**
     * Final, so the tracer provider keeps asking this one instance while its delegate changes.
     */
    private final SwitchableSampler sampler = new SwitchableSampler();
    private volatile OpenTelemetrySdk sdk;
    private volatile Tracer tracer;

    protected void activate(ComponentContext context) {
        // Set before the SDK is built, because shouldSample reads the delegate without a null
        // check.
        sampler.delegate = TracingUtils.createSampler(SAMPLING_RATIO);
        Resource resource = FusionReactorResource.create(configuration, serverLookup, logService);

        sdk = OpenTelemetrySdk.builder()
                .setTracerProvider(SdkTracerProvider.builder()
                        .setResource(resource)
                        .setSampler(sampler)
                        .addSpanProcessor(new RecordingSpanProcessor())
                        .build())
                .setPropagators(ContextPropagators.create(TracingUtils.getTracePropagators(logService)))
                .build();

        // Example: version 1.2 with build string 34 gives tracer version "1.2.34".
        String tracerVersion = version.getVersion() + "." + version.getBuildString();
        // Before activate, and whenever it fails, this field stays null for getOTelTracer.
        tracer = sdk.getTracer(INSTRUMENTATION_NAME, tracerVersion);

        // The converter keeps these in static state; an SDK built again by a new activation
        // overwrites them.
        ProtobufSpanConverter.setResource(resource);
        ProtobufSpanConverter.setInstrumentationLibrary(InstrumentationLibraryInfo.create(INSTRUMENTATION_NAME, tracerVersion));
        logService.log(LogService.LOG_INFO, "Built SDK " + sdk);
    }

    protected void deactivate(ComponentContext context) {
        OpenTelemetrySdk sdk = this.sdk;
        if (sdk != null) {
            // Null when activate failed before the SDK was assigned, and then there is nothing to
            // shut down.
            sdk.getSdkTracerProvider().shutdown();
        }
    }

    @Override
    public boolean tracesEnabled() {
        // Answered by the span shipper's flag, not by anything this component holds.
        return SpanShipper.TRACE_ENABLED;
    }

    @Override
    public Tracer getOTelTracer() {
        return tracer;
    }

    @Override
    public OpenTelemetrySdk getOpenTelemetrySdk() {
        return sdk;
    }

    @Override
    public void changeTraceSampleRatio(double ratio) {
        // Takes effect at the next sampling decision; spans already started keep the decision they
        // were given.
        sampler.delegate = TracingUtils.createSampler(ratio);
    }

    /**
     * The SDK records spans (so that they give their span data) only when a span processor is
     * registered. Spans are shipped by the tracer with their transaction, so this one has nothing
     * to do when a span starts or ends.
     */
    private static class RecordingSpanProcessor implements SpanProcessor {
        @Override
        public void onStart(Context parentContext, ReadWriteSpan span) {
        }

        @Override
        public boolean isStartRequired() {
            // False tells the SDK not to call onStart at all.
            return false;
        }

        @Override
        public void onEnd(ReadableSpan span) {
        }

        @Override
        public boolean isEndRequired() {
            // False tells the SDK not to call onEnd at all.
            return false;
        }

        @Override
        public CompletableResultCode shutdown() {
            // Nothing is buffered, so shutdown succeeds at once.
            return CompletableResultCode.ofSuccess();
        }
    }

    /**
     * The tracer provider keeps the sampler it was built with, so the ratio is changed by switching
     * the sampler this one asks.
     */
    private static class SwitchableSampler implements Sampler {
        private volatile Sampler delegate;

        @Override
        public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
                                           Attributes attributes, List<LinkData> parentLinks) {
            // The volatile delegate is read on each call, so a switched ratio is seen by every
            // thread without locking.
            return delegate.shouldSample(parentContext, traceId, name, spanKind, attributes, parentLinks);
        }

        @Override
        public String getDescription() {
            return delegate.getDescription();
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Cleared only when the instance being unbound is the one held, so unbinding an old
        // service after a new one is bound keeps the new one.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup serverLookup) {
        if (this.serverLookup == serverLookup) {
            this.serverLookup = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }
}
