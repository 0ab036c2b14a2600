package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.ITransit;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;

/**
 * A transaction advice whose transaction is a TracingTransaction: its span is started here, with a given parent
 * context, instead of by the trace plugin when the transaction opens.
 */
public abstract class TracingAdvice extends TransactionAdvice {

    public TracingAdvice(Object[] invocationArguments) {
        super(invocationArguments);
    }

    @Override
    public void start(Object[] args) {
        start(args, null);
    }

    /**
     * Opens the tracing transaction of this call and starts its span, current on the thread.
     *
     * @param parentContext the parent of the span (a trace context or span of the trace API), null for the current one
     */
    public void start(Object[] args, Object parentContext) {
        ITransit transit = begin(args);
        if (transit == null) {
            return;
        }
        open(transit, transit.buildTracingTransaction(null, getFlavor(args), transit.getActiveTransaction() == null, true));
        ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
        if (tracesAPIWrapper != null) {
            tracesAPIWrapper.startSpan(transaction, parentContext, true, null);
        }
    }
}
