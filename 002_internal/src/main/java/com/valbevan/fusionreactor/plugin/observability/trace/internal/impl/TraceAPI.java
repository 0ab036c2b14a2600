/*
 * Activation registers an adapter with Management so outside callers can read the active span's
 * ids, flags and sampled state from the injected span store, and use OpenTelemetry context and
 * scope helpers. The OSGi runtime injects the span store and the optional transaction tracer
 * through the bind and unbind methods into volatile fields. Each method copies a field into a
 * local before checking it for null. Starting a span is handed to the transaction tracer, so it
 * yields null while no tracer is bound. Propagation header keys are computed once at activation.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITransactionTracer;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.TrackedSpan;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.store.ITrackedSpanStore;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.utils.TracingUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.management.fusionreactor.Management;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITraceAPI.class)
public class TraceAPI implements ITraceAPI {

    /**
     * Declared mandatory, yet every method still null-checks it because unbindSpanStore can clear
     * the field.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ITrackedSpanStore spanStore;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ITransactionTracer transactionTracer;

    /**
     * Holds the header names reported by the trace propagators; stays null when activate returns
     * early.
     */
    private Collection<String> propagationHeaderKeys = null;

    protected void activate(ComponentContext context) {
        // Check for system property to prevent pointcuts from being applied
        if(System.getProperty("frnopointcuts") != null) {
            return;
        }

        // Skips registration when the first property is absent while the second is set, or when
        // fr.observability.trace.enabled is anything other than "true" (case-insensitive); it
        // defaults to "true", so leaving it unset keeps tracing on.
        if((System.getProperty("frmanagementjarinsystemclassloader") == null && System.getProperty(
                "frnomanagementjarinbootstrapclassloader") != null) || !Boolean.parseBoolean(
                System.getProperty("fr.observability.trace.enabled", "true"))) {
            return;
        }

        propagationHeaderKeys = TracingUtils.getTracePropagators(null).fields();

        TraceAPIWrapper wrapper = new TraceAPIWrapper(this);
        // Published only after the header keys are computed, so callers that reach this instance
        // through Management get them from getPropagationHeaderKeys.
        Management.setTracesAPIWrapper(wrapper);
    }

    protected void deactivate(ComponentContext context) {
        // Removes the registration so Management stops routing calls to this instance once it is
        // deactivated.
        Management.setTracesAPIWrapper(null);
    }

    public String getTraceID() {

        // Reads the volatile field once, so an unbind between the check and the use cannot cause a
        // null dereference; the other getters follow the same pattern.
        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return null;
        }

        TrackedSpan trackedSpan = spanStore.getActive();

        if(trackedSpan != null) {
            String traceID = trackedSpan.getSpan().getSpanContext().getTraceId();

            // An invalid span context's trace id is reported as null rather than returned as a
            // string.
            return TraceId.isValid(traceID) ? traceID : null;
        }

        return null;
    }

    public String getSpanID() {

        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return null;
        }

        TrackedSpan trackedSpan = spanStore.getActive();

        if(trackedSpan != null) {
            String spanID = trackedSpan.getSpan().getSpanContext().getSpanId();

            return SpanId.isValid(spanID) ? spanID : null;
        }

        return null;
    }

    public String getTraceFlags() {
        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return null;
        }

        TrackedSpan trackedSpan = spanStore.getActive();

        if(trackedSpan != null) {
            // Unlike the id getters, this has no validity check; a sampled span gives "01".
            return trackedSpan.getSpan().getSpanContext().getTraceFlags().asHex();
        }

        return null;
    }

    /**
     * Returns false, never null, both when no store is bound and when no span is active.
     */
    public Boolean isSampled() {
        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return false;
        }

        TrackedSpan trackedSpan = spanStore.getActive();

        if(trackedSpan != null) {
            return trackedSpan.getSpan().getSpanContext().isSampled();
        }
        return false;
    }

    /**
     * The event is recorded only when txn is a BaseTransaction whose tracked span is a TrackedSpan
     * with a span; in every other case it is dropped without notice.
     */
    public void trackEvent(final Object txn, final String name, final Map<String, Object> attributes, long timestamp) {
        if(txn == null || name == null || attributes == null)
            return;

        // -1 means "now"; any other value is taken as epoch milliseconds.
        if(timestamp == -1)
            timestamp = System.currentTimeMillis();

        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return;
        }

        if(!(txn instanceof BaseTransaction)) {
            return;
        }

        BaseTransaction baseTxn = (BaseTransaction) txn;
        if(!(baseTxn._getTrackedSpan() instanceof TrackedSpan)) {
            return;
        }

        TrackedSpan trackedSpan = (TrackedSpan) baseTxn._getTrackedSpan();

        Span span = trackedSpan.getSpan();
        if(span == null) {
            return;
        }

        AttributesBuilder attributesBuilder = Attributes.builder();
        // Every value is stored as a string through String.valueOf, so 42 becomes "42" and a null
        // value becomes "null".
        attributes.forEach((k, v) -> attributesBuilder.put(k, String.valueOf(v)));

        span.addEvent(name, attributesBuilder.build(), timestamp, TimeUnit.MILLISECONDS);
    }

    public Object getCurrentSpan() {
        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return null;
        }
        TrackedSpan active = spanStore.getActive();
        // Wrapped so callers see the ITrackedSpan interface instead of the internal TrackedSpan.
        return active == null ? null : new TrackedSpanWrapper(active);
    }

    @Override
    public Object startSpan(BaseTransaction transaction, Object parentTraceContext, boolean makeSpanCurrent, String spanKind) {
        // Read once, so a concurrent unbind cannot null it between the check and the call.
        ITransactionTracer transactionTracer = this.transactionTracer;
        if(transactionTracer != null) {
            // A bare Span parent is turned into a Context by attaching it to the current context;
            // any other value, including a Context or null, goes to the tracer unchanged.
            if(parentTraceContext instanceof Span) {
                return transactionTracer.startSpan(transaction, Context.current().with((Span) parentTraceContext), makeSpanCurrent, spanKind);
            }

            return transactionTracer.startSpan(transaction, parentTraceContext, makeSpanCurrent, spanKind);
        }
        // The tracer reference is optional and dynamic, so null is returned while none is bound.
        return null;
    }

    public Object getCurrentContext() {
        return Context.current();
    }

    public Object makeContextCurrent(Object context) {
        if(!(context instanceof Context)) {
            return null;
        }

        // The caller owns the returned Scope and must close it, for example through closeScope, to
        // restore the previous context; any input that is not a Context returns null and changes
        // nothing.
        return ((Context) context).makeCurrent();
    }

    public Object makeSpanCurrent(Object span) {
        if(!(span instanceof Span)) {
            return null;
        }

        // Same ownership rule as makeContextCurrent; input that is not a Span yields null.
        return ((Span) span).makeCurrent();
    }

    public void closeScope(Object scope) {
        // Values that are not a Scope, including null, are ignored.
        if(!(scope instanceof Scope)) {
            return;
        }

        ((Scope) scope).close();
    }

    public boolean shouldPropagateContext(Object context, Object contextCarrier) {
        // The root context is compared by identity and counts as nothing to propagate; this form
        // also needs a non-null carrier.
        return contextCarrier != null && context != null && context != Context.root();
    }

    public boolean shouldPropagateContext(Object context) {
        return context != null && context != Context.root();
    }

    @Override
    public Object getTrackedSpan(BaseTransaction txn) {
        if(txn == null)
            return null;

        ITrackedSpanStore spanStore = this.spanStore;
        if(spanStore == null) {
            return null;
        }

        // Reads the span held by the transaction itself, not the store's active span; the store
        // check only gates availability.
        if(!(txn._getTrackedSpan() instanceof TrackedSpan)) {
            return null;
        }

        return new TrackedSpanWrapper(((TrackedSpan) txn._getTrackedSpan()));
    }

    @Override
    public Collection<String> getPropagationHeaderKeys() {
        return propagationHeaderKeys;
    }

    protected void bindSpanStore(ITrackedSpanStore spanStore) {
        this.spanStore = spanStore;
    }

    protected void unbindSpanStore(ITrackedSpanStore store) {
        // Clears the field only when the store being unbound is the one held, so a late unbind of
        // a replaced store does not wipe out its successor.
        if(spanStore == store) {
            spanStore = null;
        }
    }

    protected void bindTransactionTracer(ITransactionTracer transactionTracer) {
        this.transactionTracer = transactionTracer;
    }

    protected void unbindTransactionTracer(ITransactionTracer tracer) {
        // Same identity check as unbindSpanStore, so a replacement tracer survives the old one's
        // unbind.
        if(transactionTracer == tracer) {
            transactionTracer = null;
        }
    }
}
