package com.valbevan.fusionreactor.plugin.observability.api.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collection;

/**
 * The trace operations that the agent reaches through its traces API wrapper. Spans, contexts and
 * scopes are passed as Object so that callers need no OpenTelemetry types.
 */
public interface ITraceAPI {
    String getTraceID();

    String getSpanID();

    String getTraceFlags();

    Object getCurrentSpan();

    Object startSpan(BaseTransaction transaction, Object parentTraceContext, boolean makeSpanCurrent, String spanKind);

    Object getCurrentContext();

    Object makeContextCurrent(Object context);

    Object makeSpanCurrent(Object span);

    boolean shouldPropagateContext(Object context, Object contextCarrier);

    boolean shouldPropagateContext(Object context);

    Object getTrackedSpan(BaseTransaction txn);

    Collection<String> getPropagationHeaderKeys();
}
