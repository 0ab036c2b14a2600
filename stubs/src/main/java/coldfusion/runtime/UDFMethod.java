package coldfusion.runtime;

import java.util.concurrent.Callable;

/**
 * Stands in for ColdFusion's coldfusion.runtime.UDFMethod: a function of a page, here its name and its body.
 */
public class UDFMethod {
    private final String name;
    private final Callable<Object> body;

    public UDFMethod(String name, Callable<Object> body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public Object invoke() throws Exception {
        return body.call();
    }
}
