/*
 * Adapts an ITraceAPI to the ITraceAPIWrapper interface that Management exposes, mostly by plain
 * delegation. It narrows incoming transactions to BaseTransaction, casts span results to
 * ITrackedSpan, and wraps returned scopes in ScopeWrapper so callers can close them through
 * IScopeWrapper.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;

import io.opentelemetry.context.Scope;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.ITransaction;
import java.util.Collection;

public class TraceAPIWrapper implements ITraceAPIWrapper {

    private final ITraceAPI tracesAPI;

    public TraceAPIWrapper(ITraceAPI tracesAPI) {
        this.tracesAPI = tracesAPI;
    }

    public String getTraceID() {
        return tracesAPI.getTraceID();
    }

    public String getSpanID() {
        return tracesAPI.getSpanID();
    }

    public String getTraceFlags() {
        return tracesAPI.getTraceFlags();
    }

    public ITrackedSpan getCurrentSpan() {
        // The cast holds for TraceAPI, which creates this wrapper and returns either a
        // TrackedSpanWrapper or null here.
        return (ITrackedSpan) tracesAPI.getCurrentSpan();
    }

    public Object startSpan(ITransaction transaction, Object parentTraceContext, boolean makeSpanCurrent, String spanKind) {
        // Unwraps the management transaction; the cast assumes that unwrap yields a
        // BaseTransaction.
        return tracesAPI.startSpan((BaseTransaction) transaction.unwrap(), parentTraceContext, makeSpanCurrent, spanKind);
    }

    public Object startSpan(Object transaction, Object parentTraceContext, boolean makeSpanCurrent, String spanKind) {
        // Input that is not a BaseTransaction, including null, yields null without calling the
        // API.
        if(transaction instanceof BaseTransaction)
            return tracesAPI.startSpan((BaseTransaction) transaction, parentTraceContext, makeSpanCurrent, spanKind);
        return null;
    }

    public Object getCurrentContext() {
        return tracesAPI.getCurrentContext();
    }

    public IScopeWrapper makeContextCurrent(Object context) {
        // When the API returns null for an argument that is not a Context, the ScopeWrapper holds
        // null and its close does nothing, so callers can always close what they get.
        return new ScopeWrapper((Scope) tracesAPI.makeContextCurrent(context));
    }

    public IScopeWrapper makeSpanCurrent(Object span) {
        return new ScopeWrapper((Scope) tracesAPI.makeSpanCurrent(span));
    }

    public void closeScope(IScopeWrapper scope) {
        // When the scope is a ScopeWrapper, a second close does nothing.
        scope.close();
    }

    public boolean shouldPropagateContext(Object context, Object contextCarrier) {
        return tracesAPI.shouldPropagateContext(context, contextCarrier);
    }

    public boolean shouldPropagateContext(Object context) {
        return tracesAPI.shouldPropagateContext(context);
    }

    public ITrackedSpan getTrackedSpan(Object txn) {
        // Anything that is not a BaseTransaction, including null, gives null; the cast holds for
        // TraceAPI's TrackedSpanWrapper result.
        return txn instanceof BaseTransaction ? (ITrackedSpan) tracesAPI.getTrackedSpan((BaseTransaction) txn) : null;
    }

    public Collection<String> getPropagationHeaderKeys() {
        return tracesAPI.getPropagationHeaderKeys();
    }
}
