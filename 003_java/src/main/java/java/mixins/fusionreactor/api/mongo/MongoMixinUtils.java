package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;

/**
 * State that the Mongo pointcuts and the SingleResultCallback mixin pass between them. The trace
 * context and the parent transaction are per thread.
 */
public class MongoMixinUtils {
    /**
     * Set when the command listener cannot be injected, so callbacks are left as they are.
     */
    public static volatile boolean mongoMixinPropagationDisabled = false;

    private static final ThreadLocal<Object> traceContext = new ThreadLocal<Object>();
    private static final ThreadLocal<ITransaction> parentTransaction = new ThreadLocal<ITransaction>();

    public static Object getTraceContext() {
        return traceContext.get();
    }

    public static void clearTraceContext() {
        traceContext.remove();
    }

    public static ITransaction getParentTransaction() {
        return parentTransaction.get();
    }

    public static void setParentTransaction(ITransaction txn) {
        parentTransaction.set(txn);
    }

    public static void clearParentTransaction() {
        parentTransaction.remove();
    }
}
