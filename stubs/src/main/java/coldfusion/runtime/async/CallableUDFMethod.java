package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.Callable;

/**
 * Stands in for ColdFusion's coldfusion.runtime.async.CallableUDFMethod: the function of one runAsync call and the
 * fusion context it runs with.
 */
public class CallableUDFMethod implements Callable<Object> {
    private final UDFMethod udfMethod;
    private final FusionContext fusionContext;

    public CallableUDFMethod(UDFMethod udfMethod, FusionContext fusionContext) {
        this.udfMethod = udfMethod;
        this.fusionContext = fusionContext;
    }

    @Override
    public Object call() throws Exception {
        FusionContext.setCurrent(fusionContext);
        try {
            return udfMethod.invoke();
        } finally {
            FusionContext.setCurrent(null);
        }
    }
}
