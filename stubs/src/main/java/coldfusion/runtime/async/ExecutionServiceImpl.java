package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Stands in for ColdFusion's coldfusion.runtime.async.ExecutionServiceImpl, which serves runAsync: the function runs
 * on a pool thread with a copy of the calling page's fusion context.
 */
public class ExecutionServiceImpl {
    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "runAsync");
            thread.setDaemon(true);
            return thread;
        }
    });

    public Future<Object> execute(UDFMethod function) {
        return pool.submit(new CallableUDFMethod(function, FusionContext.getCurrent().clone()));
    }

    public void shutdown() {
        pool.shutdown();
    }
}
