/*
 * Helpers for the tracing plugin: flipping a span's sampled flag in place, building the context
 * propagator from system properties, creating the sampler, and testing transactions against
 * SpanExclusionRules. Its parser for comma-separated property lists is also used by
 * SpanExclusionRules while loading. All members are static, and the reflected fields are cached in
 * static state shared by every caller.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.utils;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.samplers.ParentBasedSamplerBuilder;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.samplers.RatioBasedSampler;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.samplers.RecordOnlySampler;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.extension.aws.AwsXrayPropagator;
import io.opentelemetry.extension.trace.propagation.B3Propagator;
import io.opentelemetry.extension.trace.propagation.JaegerPropagator;
import io.opentelemetry.extension.trace.propagation.OtTracePropagator;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.osgi.service.log.LogService;

public class TracingUtils {
    /**
     * Cached on the first call, using the class of the first span context and trace flags seen,
     * and reused on every later call.
     */
    private static Field traceFlagsField;
    private static Field byteRepField;

    /**
     * Changes only the sampled bit of the span's existing context. Any failure is logged as a
     * warning when logService is not null and is otherwise swallowed.
     */
    public static void setSpanSampleState(Span span, boolean shouldSample, LogService logService) {
        try {
            // Grab traceFlags
            // The span context is modified in place through reflection instead of copying the span.
            if (Objects.isNull(traceFlagsField)) {
                traceFlagsField = span.getSpanContext().getClass().getDeclaredField("traceFlags");
                traceFlagsField.setAccessible(true);
            }
            Object traceFlagsValue = traceFlagsField.get(span.getSpanContext());

            // Grab byteRep
            if (Objects.isNull(byteRepField)) {
                byteRepField = traceFlagsValue.getClass().getDeclaredField("byteRep");
                byteRepField.setAccessible(true);
            }

            // Set or clear the sampled bit
            byte existingByte = (byte) byteRepField.get(traceFlagsValue);
            // Bit 0x01 is the sampled flag. Example: existing 0x00 with shouldSample true gives
            // 0x01; existing 0x01 with shouldSample false gives 0x01 & 0xfe = 0x00. All other bits
            // are kept.
            final byte newByteValue;
            if (shouldSample) {
                newByteValue = (byte) (existingByte | 0x1);
            } else {
                newByteValue = (byte) (existingByte & 0xfe);
            }

            // Force set traceFlags to the new traceFlags
            traceFlagsField.set(span.getSpanContext(), TraceFlags.fromByte(newByteValue));
        } catch (Exception exception) {
            if (logService != null) {
                logService.log(LogService.LOG_WARNING, "Error occurred whilst changing the sample status of a span.", exception);
            }
        }
    }

    /**
     * Reads fr.observability.trace.propagators, which defaults to "tracecontext,baggage". It
     * builds a composite of the recognised propagators in the order requested and logs which were
     * registered.
     */
    public static TextMapPropagator getTracePropagators(LogService logService) {
        final String propagatorsProperty = System.getProperty("fr.observability.trace.propagators", "tracecontext,baggage");
        final String startString = "Registered trace propagators: ";
        final StringBuilder sb = new StringBuilder(startString);
        final Set<TextMapPropagator> propagators = new LinkedHashSet<>();
        // Only the exact lowercase string "all" expands to the full list of seven names; any other
        // value is split on commas without trimming, so " baggage" with a leading space is not
        // recognised.
        final String[] requestedPropagators = propagatorsProperty.equals("all") ?
                new String[] { "tracecontext", "baggage", "b3", "b3multi", "jaeger", "xray", "ottrace" } :
                propagatorsProperty.split(",");

        for (int parsingIndex = 0; parsingIndex < requestedPropagators.length; parsingIndex++) {
            boolean validPropagator = true;
            // Names are lowercased, so "B3" and "b3" select the same propagator.
            String propagatorName = requestedPropagators[parsingIndex].toLowerCase();

            switch (propagatorName) {
                case "tracecontext":
                    propagators.add(W3CTraceContextPropagator.getInstance());
                    break;
                case "baggage":
                    propagators.add(W3CBaggagePropagator.getInstance());
                    break;
                case "b3":
                    propagators.add(B3Propagator.injectingSingleHeader());
                    break;
                case "b3multi":
                    propagators.add(B3Propagator.injectingMultiHeaders());
                    break;
                case "jaeger":
                    propagators.add(JaegerPropagator.getInstance());
                    break;
                case "xray":
                    propagators.add(AwsXrayPropagator.getInstance());
                    break;
                case "ottrace":
                    propagators.add(OtTracePropagator.getInstance());
                    break;
                // Unknown names are skipped silently and do not appear in the log line.
                default:
                    validPropagator = false;
            }

            if (validPropagator) {
                // A comma is added only after the first registered name. Example: "b3,foo,jaeger"
                // logs "Registered trace propagators: b3, jaeger".
                if (sb.length() > startString.length()) {
                    sb.append(", ");
                }
                sb.append(propagatorName.toLowerCase());
            }
        }

        // If nothing valid was requested, the log reports the default pair, matching the fallback
        // composite returned below.
        if (sb.length() == startString.length()) {
            sb.append("tracecontext, baggage");
        }

        if (logService != null) {
            logService.log(LogService.LOG_INFO, sb.toString());
        }

        // An empty set falls back to W3C trace context plus baggage, so callers always get a
        // usable propagator.
        return propagators.isEmpty() ?
                TextMapPropagator.composite(W3CTraceContextPropagator.getInstance(), W3CBaggagePropagator.getInstance()) :
                TextMapPropagator.composite(propagators);
    }

    /**
     * Builds a parent-based sampler around a ratio sampler. When the ratio sampler rejects a span,
     * it records it without sampling instead of dropping it. Spans whose remote or local parent is
     * not sampled go to the record-only sampler.
     */
    public static Sampler createSampler(final double samplingRatio){
        final RecordOnlySampler recordOnlySampler = new RecordOnlySampler();

        final RatioBasedSampler rootSampler = new RatioBasedSampler.RatioBasedSamplerBuilder( samplingRatio )
                .setNegativeSamplingResult( SamplingResult.create(SamplingDecision.RECORD_ONLY) )
                .build();

        return new ParentBasedSamplerBuilder( rootSampler )
                .setRemoteParentNotSampled( recordOnlySampler )
                .setLocalParentNotSampled( recordOnlySampler )
                .build();
    }

    /**
     * Returns true at the first rule that excludes the transaction; with no rules registered it
     * returns false.
     */
    public static boolean rejectSpanCreation(BaseTransaction baseTransaction) {
        for (final SpanExclusionRules.ISpanExclusionRule spanExclusionRule : SpanExclusionRules.spanExclusionRules) {
            if (spanExclusionRule.shouldExcludeSpan(baseTransaction)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Helpers to parse System Properties
     */
    public static void parseSystemPropertyToSet(Set<String> set, String systemProperty ){
        // Adds to whatever the set already holds and leaves it unchanged when the property is
        // unset. Example: " MongoDB , CFMAIL" adds "MongoDB" and "CFMAIL", because each part is
        // trimmed.
        final String propertyValue = System.getProperty(systemProperty);
        if (propertyValue != null) {
            String[] splitPropertyValue = propertyValue.split(",");
            for (String v : splitPropertyValue) {
                set.add(v.trim());
            }
        }
    }
}
