package com.valbevan.fusionreactor.plugin.observability.api.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Starts and ends the span of a transaction.
 */
public interface ITransactionTracer {
    /**
     * @param contextData    a parent context to use instead of the current one, or null
     * @param makeCurrent    whether the new span becomes the current span
     * @param kindOverride   a SpanKind name to use instead of the transaction's kind, or null
     * @return the started span, or null when none was started
     */
    Object startSpan(BaseTransaction transaction, Object contextData, boolean makeCurrent, String kindOverride);

    void endSpan(BaseTransaction transaction);
}
