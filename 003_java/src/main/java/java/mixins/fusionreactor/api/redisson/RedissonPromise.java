/*
 * Wraps Redisson's promise completion so that each completed Redis call adds a short synthetic
 * "Callback" transaction, linked to the request transaction stored on the promise. trySuccess and
 * tryFailure first run the original completion, then record the end time and call $fr$callback. If
 * no transaction was set, $fr$callback instead sets the retry flag, which callers read through
 * $fr$retry. The parent trace context, when present, is made current while the callback
 * transaction is created, so the new transaction is created under it.
 */
package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;

@ClassMatcher(
        value = "org/redisson/misc/RedissonPromise",
        interfaceType = RedissonPromise.IFRRedissonPromise.class,
        systemKey = "fr.mixin.redisson"
)
public class RedissonPromise<T> {
    @FieldMixin
    public Object $fr$transaction;

    @FieldMixin
    public Object $fr$parentContext;

    /**
     * Written just before each $fr$callback call and used as the end time of the callback
     * transaction.
     */
    @FieldMixin
    public long $fr$endTime;
    /**
     * Set to true when $fr$callback runs without a transaction; nothing in this class resets it to
     * false.
     */
    @FieldMixin
    public boolean $fr$retry;

    @MixinMethod
    public void $fr$setTransaction(ITransaction transaction) {
        $fr$transaction = transaction;
    }

    @MixinMethod
    public void $fr$setParentContext(Object parentContext) {
        $fr$parentContext = parentContext;
    }

    @MixinMethod
    public boolean $fr$retry() {
        return $fr$retry;
    }

    @MethodReplacer
    public boolean trySuccess(T result) {
        // The original completion runs first and its result is returned unchanged. Any error while
        // building the callback is only logged.
        boolean success = $fr$trySuccess(result);

        try {
            $fr$endTime = System.currentTimeMillis();
            $fr$callback();
        } catch (Throwable t) {
            MixinUtils.debugLogError("error creating Redisson success callback", t);
        }

        return success;
    }

    @MethodReplacer
    public boolean tryFailure(Throwable cause) {
        boolean success = $fr$tryFailure(cause);

        try {
            $fr$endTime = System.currentTimeMillis();
            $fr$callback();
        } catch (Throwable t) {
            MixinUtils.debugLogError("error creating Redisson failure callback", t);
        }

        return success;
    }

    @MixinMethod
    public void $fr$callback() {
        // A null transaction also takes this branch, because instanceof is false for null.
        if (!($fr$transaction instanceof ITransaction)) {
            $fr$retry = true;
            return;
        }

        ITransaction request = (ITransaction) $fr$transaction;

        // The callback starts 1 ms after the request, and its end is clamped so it never precedes
        // its start. With a request start of 1000, the span runs from 1001 to the end time, for
        // example 1001 to 1500. An end time of 999 becomes 1001, giving a zero-length span.
        long startTime = request.getStartTime() + 1L;
        long endTime = $fr$endTime;

        if (endTime < startTime) {
            endTime = startTime;
        }

        IScopeWrapper scope = null;

        if ($fr$parentContext != null) {
            ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();

            if (tracesAPIWrapper != null) {
                // The scope stays open only while the callback transaction is built. The finally
                // below closes it even if creation throws.
                scope = tracesAPIWrapper.makeContextCurrent($fr$parentContext);
            }
        }

        try  {
            ITransaction callback = Management.getTransactionFactory()
                    .createSyntheticTransaction("Redis", "Callback", startTime, endTime);

            request.link(callback);

            callback.setDescription("Callback: " + request.getDescription());
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");

            // The synthetic transaction ends here. Its times were fixed at creation, so closing it
            // later would not change its span.
            callback.close();
        } finally {
            if (scope != null) {
                scope.close();
            }
        }
    }

    public boolean $fr$trySuccess(T result) {
        return false;
    }

    public boolean $fr$tryFailure(Throwable cause) {
        return false;
    }

    public interface IFRRedissonPromise {
        void $fr$setTransaction(ITransaction transaction);
        void $fr$callback();
        boolean $fr$retry();
        void $fr$setParentContext(Object parentContext);
    }
}
