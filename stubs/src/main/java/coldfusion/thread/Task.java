package coldfusion.thread;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.UDFMethod;

/**
 * Stands in for ColdFusion's coldfusion.thread.Task: the body of one cfthread, run on the tag's thread with a copy
 * of the page's fusion context.
 */
public class Task implements Runnable {
    private final FusionContext originalFusionContext;
    private final FusionContext fusionContext;
    private final String userThreadName;
    private final UDFMethod function;

    public Task(String userThreadName, FusionContext originalFusionContext, UDFMethod function) {
        this.userThreadName = userThreadName;
        this.originalFusionContext = originalFusionContext;
        this.fusionContext = originalFusionContext.clone();
        this.function = function;
    }

    @Override
    public void run() {
        FusionContext.setCurrent(fusionContext);
        try {
            invokeFunction();
        } catch (Exception e) {
            throw new RuntimeException("cfthread " + userThreadName + " failed", e);
        } finally {
            FusionContext.setCurrent(null);
        }
    }

    protected Object invokeFunction() throws Exception {
        return function.invoke();
    }
}
