package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Matches either driver package's SingleResultCallback, but only for classes under com/mongodb.
 */
@ClassMatcher(
        implementz = {"com/mongodb/async/SingleResultCallback", "com/mongodb/internal/async/SingleResultCallback"},
        packageRestraint = "com/mongodb",
        interfaceType = SingleResultCallback.FRSingleResultCallback.class)
public abstract class SingleResultCallback<T> {
    @FieldMixin
    private ITransaction $fr$transactionId;
    @FieldMixin
    private Object $fr$traceContext;

    @MixinMethod
    void $fr$setTxn(ITransaction txn) {
        $fr$transactionId = txn;
    }

    @MixinMethod
    ITransaction $fr$getTxn() {
        return $fr$transactionId;
    }

    @MixinMethod
    void $fr$setTraceContext(Object context) {
        $fr$traceContext = context;
    }
    @MixinMethod
    Object $fr$getTraceContext() {
        return $fr$traceContext;
    }


    // Runs the driver's own logic through $fr$onResult, wrapped either in a trace context or in a
    // synthetic MongoDB/Callback transaction, or plainly when that set-up fails. The outer finally
    // always clears the stored transaction and context, so each captured context serves one result.
    @MethodReplacer
    void onResult(T result, Throwable t) {
        // trying to attach to parent transactions/traces if exists, otherwise synthetic transaction on driver level
        IScopeWrapper context = null;
        boolean shouldCloseContext = false;
        boolean called = false;

        try {
            // With a trace context and a traces API, no synthetic transaction is made. The parent
            // transaction is set, and later cleared, only when one was stored.
            if ($fr$traceContext != null) {
                ITraceAPIWrapper api = Management.getTracesAPIWrapper();
                if (api != null) {
                    context = api.makeContextCurrent($fr$traceContext);
                    if ($fr$transactionId != null) {
                        MongoMixinUtils.setParentTransaction($fr$transactionId);
                        shouldCloseContext = true;
                    }
                    called = true;
                    $fr$onResult(result, t);
                    return;
                }
            }

            if (MongoMixinUtils.mongoMixinPropagationDisabled) {
                called = true;
                $fr$onResult(result, t);
                return;
            }

            ITransaction parent = $fr$getTxn();
            // There is nothing to record when there is neither a parent transaction nor an error.
            if (parent == null && t == null) {
                called = true;
                $fr$onResult(result, t);
                return;
            }

            // A parent that is already a MongoDB callback transaction is not wrapped again.
            if (parent != null && parent.getFlavour().equals("MongoDB") && parent.getSubFlavour().equals("Callback")) {
                $fr$setTxn(null);
                called = true;
                $fr$onResult(result, t);
                return;
            }
            // making synthetic transaction on driver level
            ITransaction callback = Management.getTransactionFactory().createSyntheticTransaction("MongoDB", "Callback", System.currentTimeMillis(), 0L);

            // In the else branch t is never null, because the case with no parent and no error
            // returned above.
            if (parent != null) {
                parent.setInternalProperty("async-close", System.currentTimeMillis());
                callback.setDescription("Callback: " + parent.getDescription());
                callback.setApplicationName(parent.getApplicationName(), "APPLICATION");
            } else {
                callback.setDescription("Async Close Callback: " + t.getMessage());
            }
            callback.setTransactionName(this.getClass().getName() + ".onResult", "API");

            // Records the driver's error up front. A throwable from the body replaces it, and the
            // original error's message and stack are then kept as properties. The body's throwable
            // is then rethrown.
            callback.setTrappedThrowable(t);

            called = true;
            try {
                $fr$onResult(result, t);
            } catch (Throwable throwable) {
                callback.setTrappedThrowable(throwable);
                if (t != null) {
                    callback.setProperty("_thrown_error_message", t.getMessage());
                    callback.setProperty("_thrown_error_stack", t.getStackTrace());
                }
                throw throwable;
            } finally {
                callback.close();
                if (parent != null) {
                    parent.link(callback);
                }
                $fr$setTxn(null);
            }
        } catch (Throwable failure) {
            // A failure of the tracing set-up does not stop the driver's callback: it then runs
            // once without tracing. A throwable once the callback has run goes on as before.
            if (called) {
                throw failure;
            }
            $fr$onResult(result, t);
        } finally {
            if (context != null) context.close();
            if (shouldCloseContext) MongoMixinUtils.clearParentTransaction();
            $fr$setTxn(null);
            $fr$setTraceContext(null);
        }
    }

    // stands in for the original onResult body
    public void $fr$onResult(T result, Throwable t) {}

    public interface FRSingleResultCallback {

        void $fr$setTxn(ITransaction txn);
        ITransaction $fr$getTxn();
        void $fr$setTraceContext(Object context);
        Object $fr$getTraceContext();
    }
}
