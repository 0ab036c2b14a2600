/*
 * Exposes a TrackedSpan through the ITrackedSpan interface by forwarding each call unchanged.
 * TraceAPI creates these for the active span and for a transaction's span, and TraceAPIWrapper
 * hands them to callers.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.fusionreactor.plugin.observability.trace.internal.TrackedSpan;

import java.management.fusionreactor.ITrackedSpan;

public class TrackedSpanWrapper implements ITrackedSpan {

    private final TrackedSpan trackedSpan;

    public TrackedSpanWrapper(TrackedSpan trackedSpan) {
        this.trackedSpan = trackedSpan;
    }

    public Object getSpan() {
        return trackedSpan.getSpan();
    }

    public void end() {
        trackedSpan.end();
    }

    public void updateSpanName(String name) {
        trackedSpan.updateSpanName(name);
    }

    public void setSpanAttribute(String attributeKey, Object attributeValue) {
        trackedSpan.setSpanAttribute(attributeKey, attributeValue);
    }
}
