package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;

/**
 * State that the Mongo pointcuts and the SingleResultCallback mixin pass between them. The trace
 * context and the parent transaction are per thread.
 */
public class MongoMixinUtils {
    /**
     * Set once a command listener is added to an async client's settings: callbacks then get no
     * synthetic MongoDB/Callback transactions, only the trace context they carry.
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
