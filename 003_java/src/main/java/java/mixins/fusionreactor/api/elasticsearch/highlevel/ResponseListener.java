/*
 * Mixes tracking state into Elasticsearch ResponseListener implementations and wraps their
 * onSuccess and onFailure callbacks. Some other code casts the listener to IFRResponseListener and
 * stores the parent transaction and start time in the mixed-in fields. When a callback fires with
 * a parent present, a synthetic "Callback" transaction is created and linked to that parent. The
 * listener's own handling then runs through the $fr$ delegate methods, and any throwable it raises
 * is recorded on the callback before being rethrown. The callback is closed in all cases.
 */
package java.mixins.fusionreactor.api.elasticsearch.highlevel;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;

@ClassMatcher(implementz = "org/elasticsearch/client/ResponseListener", packageRestraint = "org/elasticsearch/",
             interfaceType = ResponseListener.IFRResponseListener.class, systemKey = "fr.mixin.elasticsearch")
class ResponseListener {
    /**
     * Stays null unless $fr$setTransaction is called, and a null value makes both callbacks skip
     * all tracking.
     */
    @FieldMixin
    private ITransaction $fr$transaction;

    /**
     * Used only by onSuccess, to place the callback transaction relative to the request start.
     */
    @FieldMixin
    private long $fr$startTime;

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return $fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction transaction) {
        this.$fr$transaction = transaction;
    }

    @MixinMethod
    public long $fr$getStartTime() {
        return $fr$startTime;
    }

    @MixinMethod
    public void $fr$setStartTime(final long startTime) {
        this.$fr$startTime = startTime;
    }

    @MethodReplacer(mappings = {@Mapping(
            oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Response",
            newName = "org/elasticsearch/client/Response")})
    public void onSuccess(ElasticsearchProxies.Proxy$Response response) {
        ITransaction callback = null;
        // An untracked listener runs its own handling once, and what it throws reaches the caller.
        ITransaction parent = $fr$getTransaction();
        if (parent == null) {
            $fr$onSuccess(response);
            return;
        }
        try {
            // The callback is placed just after the stored start time, not at the current time.
            // For example, a start time of 1000 gives a callback that runs from 1001 to 1002.
            callback = Management.getTransactionFactory().createSyntheticTransaction("Elasticsearch", "Callback",
                                                                                    $fr$getStartTime() + 1,
                                                                                    $fr$getStartTime() + 2);
            parent.link(callback);
            callback.setDescription("Callback: " + parent.getDescription());
            // Tagging and setup failures are swallowed by the empty catch, so instrumentation
            // problems never stop the listener's own handling.
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");

        } catch (Throwable t) {
        }
        // Async callbacks must execute, even if callback txn did not get created
        try {
            $fr$onSuccess(response);
        } catch (final Throwable t) {
            if (callback != null) {
                callback.setTrappedThrowable(t);
            }
            // The throwable is rethrown after it is recorded, so the caller sees the same
            // exception as it would without the wrapper.
            throw t;
        } finally {
            // Errors thrown by close are swallowed so they cannot replace an exception that is
            // already propagating.
            try {
                if (callback != null) {
                    callback.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    @MethodReplacer
    public void onFailure(Exception error) {
        ITransaction callback = null;
        ITransaction parent = $fr$getTransaction();
        if (parent == null) {
            $fr$onFailure(error);
            return;
        }
        try {
            // Unlike onSuccess, the callback is timed from the current clock. It spans 1 ms
            // starting now.
            callback = Management.getTransactionFactory().createSyntheticTransaction("Elasticsearch", "Callback",
                                                                                    System.currentTimeMillis(),
                                                                                    System.currentTimeMillis() + 1);
            parent.link(callback);
            callback.setDescription("Callback: " + parent.getDescription());
            // The delivered error is trapped on the parent request transaction. Only an exception
            // thrown by the handler itself is trapped on the callback.
            parent.setTrappedThrowable(error);
        } catch (Throwable t) {
        }
        try {
            // Async callbacks must execute, even if callback txn did not get created
            $fr$onFailure(error);
        } catch (final Throwable t) {
            if (callback != null) {
                callback.setTrappedThrowable(t);
            }
            throw t;
        } finally {
            try {
                if (callback != null) {
                    callback.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Delegates called by the replaced methods for the listener's own handling. Both delegates are
     * empty here.
     */
    public void $fr$onSuccess(ElasticsearchProxies.Proxy$Response response) {
    }

    public void $fr$onFailure(Exception error) {
    }


    /**
     * Cast target that lets outside code set the mixed-in fields. Both setters must run before a
     * callback fires for that callback to be tracked.
     */
    public interface IFRResponseListener {
        void $fr$setTransaction(ITransaction txn);

        void $fr$setStartTime(long startTime);
    }
}
