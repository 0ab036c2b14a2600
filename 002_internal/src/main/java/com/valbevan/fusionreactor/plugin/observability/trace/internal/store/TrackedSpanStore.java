/*
 * Keeps one active TrackedSpan per thread, registered as the ITrackedSpanStore OSGi service and
 * created immediately without reading configuration. The span set on a thread is visible only to
 * that thread's getActive calls until clearActive or another setActive runs there.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.store;

import com.valbevan.fusionreactor.plugin.observability.trace.internal.TrackedSpan;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITrackedSpanStore.class)
public class TrackedSpanStore implements ITrackedSpanStore  {

    /**
     * A ThreadLocal gives each thread its own slot, so concurrent requests on different threads
     * never see each other's active span.
     */
    private final ThreadLocal<TrackedSpan> currentSpan = new ThreadLocal<>();


    @Override
    public void setActive(TrackedSpan trackedSpan) {
        currentSpan.set(trackedSpan);
    }

    @Override
    public void clearActive() {
        // Uses remove rather than set(null), which drops the thread's entry entirely; getActive
        // then returns null either way.
        currentSpan.remove();
    }

    @Override
    public TrackedSpan getActive() {
        return currentSpan.get();
    }
}
