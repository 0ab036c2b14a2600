package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * A task scheduled by {@link IScheduler}.
 */
public interface IScheduledTask {

    /**
     * Stops further runs; a run in progress completes.
     */
    void cancel();
}
