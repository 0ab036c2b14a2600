package com.valbevan.fusionreactor.sdk;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.OpenTelemetrySdk;

/**
 * Gives the OpenTelemetry SDK that the plugin traces with.
 */
public interface ISdkProvider {
    /**
     * @return false when tracing is switched off, so no span is to be started
     */
    boolean tracesEnabled();

    Tracer getOTelTracer();

    OpenTelemetrySdk getOpenTelemetrySdk();

    /**
     * Samples new root spans with this ratio from now on.
     */
    void changeTraceSampleRatio(double ratio);
}
