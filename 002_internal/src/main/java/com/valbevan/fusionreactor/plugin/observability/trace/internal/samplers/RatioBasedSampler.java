/*
 * Wraps the SDK's trace id ratio sampler so that a span it would drop gets a chosen result
 * instead, such as RECORD_ONLY. The builder collects the ratio and that result, and build creates
 * the sampler. shouldSample asks the inner sampler first and replaces only a DROP answer, so a
 * sampled answer passes through unchanged. With the builder's default result the sampler acts
 * exactly like the plain ratio sampler.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.samplers;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.util.List;

/**
 * Samples a trace id by ratio, as {@link Sampler#traceIdRatioBased(double)} does, but answers a trace
 * id outside the ratio with a chosen result instead of always dropping it.
 */
public class RatioBasedSampler implements Sampler {
    /**
     * Built once per instance from the ratio; it decides from the trace id alone, so every span of
     * one trace gets the same answer.
     */
    private final Sampler ratioSampler;
    /**
     * Returned in place of each DROP decision; it is shared and not rebuilt per call.
     */
    private final SamplingResult negativeSamplingResult;

    private RatioBasedSampler(double ratio, SamplingResult negativeSamplingResult) {
        this.ratioSampler = Sampler.traceIdRatioBased(ratio);
        this.negativeSamplingResult = negativeSamplingResult;
    }

    @Override
    public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
                                       Attributes attributes, List<LinkData> parentLinks) {
        SamplingResult result = ratioSampler.shouldSample(parentContext, traceId, name, spanKind, attributes, parentLinks);
        // Only DROP is swapped: with ratio 0.25 about a quarter of trace ids are sampled, and the
        // rest get negativeSamplingResult rather than being dropped.
        return result.getDecision() == SamplingDecision.DROP ? negativeSamplingResult : result;
    }

    @Override
    public String getDescription() {
        return "RatioBasedSampler{" + ratioSampler.getDescription() + ", negative=" + negativeSamplingResult.getDecision() + "}";
    }

    public static class RatioBasedSamplerBuilder {
        private final double ratio;
        /**
         * Defaults to drop, so a builder whose result is never set gives plain ratio sampling.
         */
        private SamplingResult negativeSamplingResult = SamplingResult.drop();

        public RatioBasedSamplerBuilder(double ratio) {
            this.ratio = ratio;
        }

        /**
         * The result for a trace id outside the ratio; without this it is dropped.
         */
        public RatioBasedSamplerBuilder setNegativeSamplingResult(SamplingResult negativeSamplingResult) {
            this.negativeSamplingResult = negativeSamplingResult;
            return this;
        }

        public RatioBasedSampler build() {
            return new RatioBasedSampler(ratio, negativeSamplingResult);
        }
    }
}
