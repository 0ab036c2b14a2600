package com.valbevan.fusionreactor.plugin.observability.trace.internal.samplers;

import io.opentelemetry.sdk.trace.samplers.Sampler;

/**
 * Builds the SDK's parent based sampler: the root sampler decides for spans without a parent, and
 * a span with a parent follows the sampler set for that kind of parent.
 */
public class ParentBasedSamplerBuilder {
    private final io.opentelemetry.sdk.trace.samplers.ParentBasedSamplerBuilder builder;

    public ParentBasedSamplerBuilder(Sampler root) {
        this.builder = Sampler.parentBasedBuilder(root);
    }

    public ParentBasedSamplerBuilder setRemoteParentNotSampled(Sampler sampler) {
        builder.setRemoteParentNotSampled(sampler);
        return this;
    }

    public ParentBasedSamplerBuilder setLocalParentNotSampled(Sampler sampler) {
        builder.setLocalParentNotSampled(sampler);
        return this;
    }

    public Sampler build() {
        return builder.build();
    }
}
