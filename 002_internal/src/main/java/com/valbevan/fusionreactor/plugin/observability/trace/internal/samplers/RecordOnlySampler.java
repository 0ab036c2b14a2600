/*
 * Answers every sampling question with one shared RECORD_ONLY result and ignores the context,
 * trace id, name and attributes. Spans are therefore recorded but never marked sampled.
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
 * Records every span but samples none, so spans keep their data without being exported as sampled.
 */
public class RecordOnlySampler implements Sampler {
    /**
     * One result serves every call, as it carries no extra attributes.
     */
    private static final SamplingResult RECORD_ONLY = SamplingResult.create(SamplingDecision.RECORD_ONLY);

    @Override
    public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
                                       Attributes attributes, List<LinkData> parentLinks) {
        return RECORD_ONLY;
    }

    @Override
    public String getDescription() {
        return "RecordOnlySampler";
    }
}
