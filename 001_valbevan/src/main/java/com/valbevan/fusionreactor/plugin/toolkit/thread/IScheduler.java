package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * Runs tasks on the agent's scheduler threads.
 */
public interface IScheduler {

    /**
     * Runs task after initialDelay ms, then again delay ms after each run ends.
     *
     * @return the scheduled task, to cancel it
     */
    IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay);
}
