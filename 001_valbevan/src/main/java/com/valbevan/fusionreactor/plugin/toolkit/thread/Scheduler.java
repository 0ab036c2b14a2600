/*
 * Runs periodic tasks on a ScheduledThreadPoolExecutor whose threads are daemons named
 * fr-scheduler-1, fr-scheduler-2 and so on, with delays given in milliseconds. Each scheduled task
 * comes back as a handle whose cancel wraps the executor's future.
 */
package com.valbevan.fusionreactor.plugin.toolkit.thread;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link IScheduler} on a {@link ScheduledExecutorService} of daemon threads.
 */
public class Scheduler implements IScheduler {

    private final ScheduledExecutorService executor;

    public Scheduler(final int threads) {
        // The factory shares this counter, so thread numbers start at 1 and never repeat within
        // one Scheduler.
        final AtomicInteger count = new AtomicInteger();
        this.executor = new ScheduledThreadPoolExecutor(threads, r -> {
            final Thread thread = new Thread(r, "fr-scheduler-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive after the application's own threads end.
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public IScheduledTask scheduleWithFixedDelay(final Runnable task, final long initialDelay, final long delay) {
        final ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);
        // cancel(false) drops future runs but does not interrupt a run already in progress.
        return () -> future.cancel(false);
    }

    /**
     * Cancels all tasks; runs in progress complete.
     */
    public void shutdown() {
        // shutdownNow discards queued runs and interrupts the threads that are running a task.
        executor.shutdownNow();
    }
}
