/*
 * Checks the decisions of the sampler built by TracingUtils.createSampler(ratio), and of a
 * RatioBasedSampler built directly. decide() asks a sampler about an internal span with no
 * attributes or links. parent() builds a context whose span is local or remote, sampled or not, on
 * the same trace id.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.utils;

import com.valbevan.fusionreactor.plugin.observability.trace.internal.samplers.RatioBasedSampler;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TracingUtilsSamplerTest {
    private static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";
    private static final String SPAN_ID = "00f067aa0ba902b7";

    private static SamplingDecision decide(Sampler sampler, Context parent) {
        // Only the decision is compared; the name, kind, attributes and links are fixed.
        return sampler.shouldSample(parent, TRACE_ID, "span", SpanKind.INTERNAL, Attributes.empty(), Collections.emptyList()).getDecision();
    }

    private static Context parent(boolean remote, boolean sampled) {
        TraceFlags flags = sampled ? TraceFlags.getSampled() : TraceFlags.getDefault();
        SpanContext spanContext = remote
                ? SpanContext.createFromRemoteParent(TRACE_ID, SPAN_ID, flags, TraceState.getDefault())
                : SpanContext.create(TRACE_ID, SPAN_ID, flags, TraceState.getDefault());
        // Span.wrap gives a non-recording span that carries the context, so it acts only as the
        // parent.
        return Context.root().with(Span.wrap(spanContext));
    }

    @Test
    void rootSpansAreSampledByRatioAndRecordedOtherwise() {
        assertEquals(SamplingDecision.RECORD_AND_SAMPLE, decide(TracingUtils.createSampler(1.0), Context.root()));
        // Ratio 0 still records a root span: RECORD_ONLY, not DROP.
        assertEquals(SamplingDecision.RECORD_ONLY, decide(TracingUtils.createSampler(0.0), Context.root()));
    }

    @Test
    void childrenFollowTheirParentWhateverTheRatio() {
        Sampler none = TracingUtils.createSampler(0.0);
        Sampler all = TracingUtils.createSampler(1.0);
        // A sampled parent, remote or local, makes the child sampled even at ratio 0.
        assertEquals(SamplingDecision.RECORD_AND_SAMPLE, decide(none, parent(true, true)));
        assertEquals(SamplingDecision.RECORD_AND_SAMPLE, decide(none, parent(false, true)));
        // An unsampled parent keeps the child at RECORD_ONLY even at ratio 1.
        assertEquals(SamplingDecision.RECORD_ONLY, decide(all, parent(true, false)));
        assertEquals(SamplingDecision.RECORD_ONLY, decide(all, parent(false, false)));
    }

    @Test
    void ratioSamplerDropsOutsideTheRatioUnlessToldOtherwise() {
        // Built directly, ratio 0 gives DROP, unlike createSampler's RECORD_ONLY above.
        assertEquals(SamplingDecision.DROP, decide(new RatioBasedSampler.RatioBasedSamplerBuilder(0.0).build(), Context.root()));
    }
}
