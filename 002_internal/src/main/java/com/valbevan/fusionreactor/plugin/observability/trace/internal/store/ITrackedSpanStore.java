package com.valbevan.fusionreactor.plugin.observability.trace.internal.store;

import com.valbevan.fusionreactor.plugin.observability.trace.internal.TrackedSpan;

/**
 * Track spans as they are opened and closed
 */
public interface ITrackedSpanStore {
    /**
     * Set the span as active
     * @param trackedSpan the span to set active
     */
    void setActive(TrackedSpan trackedSpan);

    /**
     * Clear the current active span
     */
    void clearActive();

    /**
     * Get the current active span
     * @return the currently active span or null if there is no span
     */
    TrackedSpan getActive();
}
