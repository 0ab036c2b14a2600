package com.valbevan.fusionreactor.sdk.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.context.Context;

/**
 * Told when the span of a transaction starts and ends. A listener is an optional service: the
 * tracer calls every one that is registered.
 */
public interface ITraceListener {
    /**
     * @param context the current context with the new span in it
     */
    void onStart(BaseTransaction transaction, Context context);

    /**
     * @param attributes the semantic attributes of the transaction
     * @param context    the current context with the ending span in it
     */
    void onEnd(BaseTransaction transaction, Attributes attributes, Context context);
}
