/*
 * Adds timing and tracing around Elasticsearch high-level client calls whose request is an
 * ElasticRequest; requests of any other type pass through untouched. Each of the four
 * performRequest variants builds a transaction with $fr$createTransaction and binds it to the
 * low-level client when that client is an IFRRestClient. It then runs the call through the
 * matching $fr$ method, records any thrown error, closes the transaction and clears the binding.
 * $fr$createTransaction also parks the transaction and its start time in two per-thread holders,
 * which wrapResponseListener hands to the listener it builds and then clears from the thread.
 */
package java.mixins.fusionreactor.api.elasticsearch.highlevel;

import java.io.IOException;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;
import java.mixins.fusionreactor.api.elasticsearch.lowlevel.RestClient;
import java.mixins.fusionreactor.api.elasticsearch.request.BulkOrSearchScrollRequest;
import java.mixins.fusionreactor.api.elasticsearch.request.ClearScrollRequest;
import java.mixins.fusionreactor.api.elasticsearch.request.ElasticRequest;
import java.mixins.fusionreactor.api.elasticsearch.request.IndicesRequest;
import java.util.Set;

/**
 * Matches the class whose internal name is given in value, limited to classes under
 * packageRestraint, and exposes the matched instance through IFRRestHighLevelClient.
 */
@ClassMatcher(
        value = "org/elasticsearch/client/RestHighLevelClient",
        packageRestraint = "org/elasticsearch/",
        interfaceType = RestHighLevelClient.IFRRestHighLevelClient.class,
        systemKey ="fr.mixin.elasticsearch")
public class RestHighLevelClient
{
    /**
     * Named as interfaceType in the class matcher above; $fr$init is its only method.
     */
    public interface IFRRestHighLevelClient
    {
        /**
         * Creates the per-thread holders: $fr$createTransaction runs it on first use.
         */
        void $fr$init();
    }

    /**
     * Holds the transaction created on the current thread until wrapResponseListener moves it to a
     * listener. The holder is shared by all threads using this client, with one value per thread,
     * and stays null until $fr$init runs.
     */
    @FieldMixin
    private ThreadLocal<ITransaction> $fr$txn;

    /**
     * Start time in milliseconds since the epoch, paired with $fr$txn and set and cleared on the
     * same paths.
     */
    @FieldMixin
    private ThreadLocal<Long> $fr$startTime;

    /**
     * Replaces both holders with fresh, empty ThreadLocals, so values already set on any thread
     * through the old holders can no longer be reached. $fr$createTransaction calls it only while
     * $fr$txn is still null.
     */
    @MixinMethod
    public void $fr$init()
    {
        $fr$txn = new ThreadLocal<ITransaction>();
        $fr$startTime = new ThreadLocal<Long>();
    }

    /**
     * Every wrapper calls this and uses the result only if it is an IFRRestClient. Any other
     * value, including null, leaves the low-level client without a transaction and restClient
     * null, so the finally block skips the unbind.
     */
    @DynamicFieldGetter("client")
    public Object $fr$client()
    {
        return null;
    }

    /**
     * Synchronous variant for ActionRequest-based requests; the Mapping list pairs each proxy type
     * in the signature with an Elasticsearch type.
     */
    @MethodReplacer(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$ActionRequest", newName = "org/elasticsearch/action/ActionRequest"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$CheckedFunction", newName = "org/elasticsearch/common/CheckedFunction"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Request", newName = "org/elasticsearch/client/Request"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$RequestOptions", newName = "org/elasticsearch/client/RequestOptions"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Response", newName = "org/elasticsearch/client/Response")
    })
    protected final <Req extends ElasticsearchProxies.Proxy$ActionRequest, Resp> Resp performRequest(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, Set<Integer> ignores) throws IOException
    {
        // Requests that are not ElasticRequest reach the underlying call with no transaction
        // created and no per-thread state touched.
        if (!(request instanceof ElasticRequest))
        {
            return $fr$performRequest(request, requestConverter, options, responseConverter, ignores);
        }

        ITransaction transaction = null;
        RestClient.IFRRestClient restClient = null;

        // Setup failures are swallowed so monitoring cannot stop the request. If createTransaction
        // itself throws, transaction stays null and the call below runs untracked, with no trapped
        // error and no close.
        try
        {
            transaction = $fr$createTransaction((ElasticRequest) request, false);

            Object client = $fr$client();
            if (client instanceof RestClient.IFRRestClient)
            {
                restClient = (RestClient.IFRRestClient) client;
                // Binding happens before the call so the low-level client holds the transaction
                // while the request runs; the finally block undoes it.
                restClient.$fr$setTransaction(transaction);
            }
        }
        catch (Throwable throwable)
        {
            //ignore, shouldn't get here
        }

        try
        {
            // The delegate's result is returned unchanged, after the finally block has run.
            return $fr$performRequest(request, requestConverter, options, responseConverter, ignores);
        }
        catch (Throwable throwable)
        {
            // The error is recorded on the transaction and then rethrown unchanged, so callers see
            // the same exception they would without tracking.
            if (transaction != null)
            {
                transaction.setTrappedThrowable(throwable);
            }
            throw throwable;
        }
        finally
        {
            // Runs on success and failure alike. The transaction is closed first, then the client
            // binding is cleared, and errors from this cleanup are discarded so they cannot
            // replace the call's result or exception.
            try
            {
                if (transaction != null)
                {
                    transaction.close();
                }
                if (restClient != null)
                {
                    restClient.$fr$setTransaction(null);
                }
            }
            catch (Throwable throwable)
            {
                //ignore, shouldn't get here
            }
        }
    }

    /**
     * Same flow as the ActionRequest variant above, for requests bounded by Validatable.
     * Rethrowing the caught Throwable needs no throws clause because the delegate declares no
     * checked exceptions.
     */
    @MethodReplacer(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Validatable", newName = "org/elasticsearch/client/Validatable"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$CheckedFunction", newName = "org/elasticsearch/common/CheckedFunction"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Request", newName = "org/elasticsearch/client/Request"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$RequestOptions", newName = "org/elasticsearch/client/RequestOptions"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Response", newName = "org/elasticsearch/client/Response")
    })
    protected final <Req extends ElasticsearchProxies.Proxy$Validatable, Resp> Resp performRequest(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, Set<Integer> ignores)
    {
        if (!(request instanceof ElasticRequest))
        {
            return $fr$performRequest(request, requestConverter, options, responseConverter, ignores);
        }

        ITransaction transaction = null;
        RestClient.IFRRestClient restClient = null;

        try
        {
            // async is false, so a SearchRequest gets the bare sub-flavour SearchRequest.
            transaction = $fr$createTransaction((ElasticRequest) request, false);

            Object client = $fr$client();
            if (client instanceof RestClient.IFRRestClient)
            {
                restClient = (RestClient.IFRRestClient) client;
                restClient.$fr$setTransaction(transaction);
            }
        }
        catch (Throwable throwable)
        {
            //ignore, shouldn't get here
        }

        try
        {
            // Delegates to the Validatable overload of $fr$performRequest; the request's static
            // bound selects it.
            return $fr$performRequest(request, requestConverter, options, responseConverter, ignores);
        }
        catch (Throwable throwable)
        {
            if (transaction != null)
            {
                transaction.setTrappedThrowable(throwable);
            }
            throw throwable;
        }
        finally
        {
            try
            {
                if (transaction != null)
                {
                    transaction.close();
                }
                if (restClient != null)
                {
                    restClient.$fr$setTransaction(null);
                }
            }
            catch (Throwable throwable)
            {
                //ignore, shouldn't get here
            }
        }
    }

    /**
     * Asynchronous ActionRequest variant with the same wrapping. Here $fr$createTransaction gets
     * async true, and the returned Cancellable is passed back unchanged.
     */
    @MethodReplacer(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$ActionRequest", newName = "org/elasticsearch/action/ActionRequest"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Cancellable", newName = "org/elasticsearch/client/Cancellable"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$CheckedFunction", newName = "org/elasticsearch/common/CheckedFunction"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Request", newName = "org/elasticsearch/client/Request"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$RequestOptions", newName = "org/elasticsearch/client/RequestOptions"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Response", newName = "org/elasticsearch/client/Response"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$ActionListener", newName = "org/elasticsearch/action/ActionListener")
    })
    protected final <Req extends ElasticsearchProxies.Proxy$ActionRequest, Resp> ElasticsearchProxies.Proxy$Cancellable performRequestAsync(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, ElasticsearchProxies.Proxy$ActionListener<Resp> listener, Set<Integer> ignores)
    {
        if (!(request instanceof ElasticRequest))
        {
            return $fr$performRequestAsync(request, requestConverter, options, responseConverter, listener, ignores);
        }

        ITransaction transaction = null;
        RestClient.IFRRestClient restClient = null;

        try
        {
            // With async true, a SearchRequest gets the sub-flavour SearchRequestAsync.
            transaction = $fr$createTransaction((ElasticRequest) request, true);

            Object client = $fr$client();
            if (client instanceof RestClient.IFRRestClient)
            {
                restClient = (RestClient.IFRRestClient) client;
                restClient.$fr$setTransaction(transaction);
            }
        }
        catch (Throwable throwable)
        {
            //ignore, shouldn't get here
        }

        try
        {
            // Only the time spent starting the request falls inside this try. The finally block
            // closes the transaction as soon as the delegate returns or throws.
            return $fr$performRequestAsync(request, requestConverter, options, responseConverter, listener, ignores);
        }
        catch (Throwable throwable)
        {
            if (transaction != null)
            {
                transaction.setTrappedThrowable(throwable);
            }
            throw throwable;
        }
        finally
        {
            try
            {
                if (transaction != null)
                {
                    transaction.close();
                }
                if (restClient != null)
                {
                    restClient.$fr$setTransaction(null);
                }
            }
            catch (Throwable throwable)
            {
                //ignore, shouldn't get here
            }
        }
    }

    /**
     * Validatable counterpart of the asynchronous variant above, with the same steps and the same
     * async flag.
     */
    @MethodReplacer(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Validatable", newName = "org/elasticsearch/client/Validatable"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Cancellable", newName = "org/elasticsearch/client/Cancellable"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$CheckedFunction", newName = "org/elasticsearch/common/CheckedFunction"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Request", newName = "org/elasticsearch/client/Request"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$RequestOptions", newName = "org/elasticsearch/client/RequestOptions"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Response", newName = "org/elasticsearch/client/Response"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$ActionListener", newName = "org/elasticsearch/action/ActionListener")
    })
    protected final <Req extends ElasticsearchProxies.Proxy$Validatable, Resp> ElasticsearchProxies.Proxy$Cancellable performRequestAsync(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, ElasticsearchProxies.Proxy$ActionListener<Resp> listener, Set<Integer> ignores)
    {
        if (!(request instanceof ElasticRequest))
        {
            return $fr$performRequestAsync(request, requestConverter, options, responseConverter, listener, ignores);
        }

        ITransaction transaction = null;
        RestClient.IFRRestClient restClient = null;

        try
        {
            // Also passes async true, so the sub-flavour carries the Async suffix here as well.
            transaction = $fr$createTransaction((ElasticRequest) request, true);

            Object client = $fr$client();
            if (client instanceof RestClient.IFRRestClient)
            {
                restClient = (RestClient.IFRRestClient) client;
                restClient.$fr$setTransaction(transaction);
            }
        }
        catch (Throwable throwable)
        {
            //ignore, shouldn't get here
        }

        try
        {
            // Delegates to the Validatable overload of $fr$performRequestAsync, with the listener
            // passed through as given.
            return $fr$performRequestAsync(request, requestConverter, options, responseConverter, listener, ignores);
        }
        catch (Throwable throwable)
        {
            if (transaction != null)
            {
                transaction.setTrappedThrowable(throwable);
            }
            throw throwable;
        }
        finally
        {
            try
            {
                if (transaction != null)
                {
                    transaction.close();
                }
                if (restClient != null)
                {
                    restClient.$fr$setTransaction(null);
                }
            }
            catch (Throwable throwable)
            {
                //ignore, shouldn't get here
            }
        }
    }

    /**
     * Builds the response listener through $fr$wrapResponseListener. When the result is an
     * IFRResponseListener, it moves this thread's transaction and start time onto it.
     */
    @MethodReplacer(mappings ={
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$ResponseListener", newName = "org/elasticsearch/client/ResponseListener"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$CheckedFunction", newName = "org/elasticsearch/common/CheckedFunction"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Response", newName = "org/elasticsearch/client/Response"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$ActionListener", newName = "org/elasticsearch/action/ActionListener")
    })
    private <Resp> ElasticsearchProxies.Proxy$ResponseListener wrapResponseListener(ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, ElasticsearchProxies.Proxy$ActionListener<Resp> actionListener, Set<Integer> ignores)
    {
        ElasticsearchProxies.Proxy$ResponseListener listener = $fr$wrapResponseListener(responseConverter, actionListener, ignores);

        try
        {
            // Plain listeners are returned untouched, and the per-thread values stay set.
            if (listener instanceof ResponseListener.IFRResponseListener)
            {
                // $fr$txn is null until the first $fr$createTransaction call on this client, so
                // nothing is handed over before then.
                if ($fr$txn != null)
                {
                    ITransaction txn = $fr$txn.get();
                    if (txn != null)
                    {
                        ((ResponseListener.IFRResponseListener) listener).$fr$setTransaction(txn);
                        // Removing after the hand-off stops a later call on this thread from
                        // attaching the same transaction to a second listener, unless a new
                        // transaction has been created in between.
                        $fr$txn.remove();
                    }

                    // The start time is handled outside the txn != null check, so it is moved on
                    // its own even when this thread holds no transaction.
                    if ($fr$startTime != null)
                    {
                        Long startTime = $fr$startTime.get();
                        if (startTime != null)
                        {
                            ((ResponseListener.IFRResponseListener) listener).$fr$setStartTime(startTime);
                            $fr$startTime.remove();
                        }
                    }
                }
            }
        }
        catch (Throwable throwable)
        {
            //ignore, shouldn't reach here
        }
        // The wrapped listener is returned whether or not the hand-off succeeded, because errors
        // in the hand-off are swallowed.
        return listener;
    }

    /**
     * Creates an Elasticsearch transaction for the request and fills in its sub-flavour,
     * description, pivot, data-source type and JSON input. It then stores the transaction and its
     * start time in the per-thread holders. The factory call sits outside the try, so only its
     * failure reaches the caller; a later failure leaves a partly filled transaction that is still
     * returned.
     */
    @MixinMethod
    private ITransaction $fr$createTransaction(ElasticRequest request, boolean async)
    {
        ITransaction transaction = Management.getTransactionFactory().createTransaction("Elasticsearch", true);

        try
        {
            // The start time is stored in $fr$startTime at the end only if every step before that
            // succeeds.
            long startTime = System.currentTimeMillis();

            // getSimpleName gives the runtime class name without its package, for example
            // SearchRequest.
            String requestType = request.getClass().getSimpleName();
            transaction.setSubFlavour(async ? requestType + "Async" : requestType);

            String description = request.$fr$description();
            // Example: SearchRequest splits to one part, Search, because Java drops trailing empty
            // strings, so the description becomes "Search: " plus the request's description. A
            // name such as FooRequestBar gives two parts and falls to the plain description, while
            // a name without Request stays whole and becomes the prefix.
            String[] split = requestType.split("Request"); //Remove Request suffix
            if (split.length == 1)
            {
                transaction.setDescription(split[0] + ": " + description);
            }
            else
            {
                transaction.setDescription(description);
            }

            // Bulk or search-scroll requests and clear-scroll requests supply their own pivot
            // through $fr$pivot; every other request uses its description.
            if (request instanceof BulkOrSearchScrollRequest.IFRBulkOrSearchScrollRequest)
            {
                transaction.setInternalProperty("__txn_pivot", ((BulkOrSearchScrollRequest.IFRBulkOrSearchScrollRequest) request).$fr$pivot());
            }
            else if (request instanceof ClearScrollRequest.IFRClearScrollRequest)
            {
                transaction.setInternalProperty("__txn_pivot", ((ClearScrollRequest.IFRClearScrollRequest) request).$fr$pivot());
            }
            else
            {
                transaction.setInternalProperty("__txn_pivot", description);
            }

            // Every transaction built here carries the same data-source type.
            transaction.setInternalProperty("__txn_ds_type", "external");

            if (request instanceof IndicesRequest.IFRIndicesRequest)
            {
                Object source = null;
                // Only SearchRequest and IndexRequest supply a body. A search source string
                // becomes bytes in the platform default charset, an index request gives its source
                // map, and any other indices request leaves source null.
                if (requestType.equals("SearchRequest"))
                {
                    String searchSource = ((IndicesRequest.IFRIndicesRequest) request).$fr$getSearchSource();
                    if (searchSource != null)
                    {
                        source = searchSource.getBytes();
                    }
                }
                else if (requestType.equals("IndexRequest"))
                {
                    source = ((IndicesRequest.IFRIndicesRequest) request).sourceAsMap();
                }

                // Runs for every IFRIndicesRequest, including those whose source stayed null.
                JsonDataTrackerUtils.trackJsonInput(source, "application/json", transaction.unwrap());
            }

            // Creates the holders the first time any thread builds a transaction on this client.
            if ($fr$txn == null)
            {
                $fr$init();
            }
            if ($fr$txn != null)
            {
                // Overwrites any transaction this thread left behind that wrapResponseListener
                // never collected.
                $fr$txn.set(transaction);
            }
            if ($fr$startTime != null)
            {
                $fr$startTime.set(startTime);
            }
        }
        catch (Throwable throwable)
        {
            //ignore, shouldn't get here
        }

        // Returned even when filling it in failed part way, so once the factory succeeds the
        // caller always has a transaction to close.
        return transaction;
    }

    /**
     * Each synchronous wrapper delegates here, or to the next overload, with its arguments
     * unchanged and returns the result as-is. The overload is chosen by the request's bound,
     * ActionRequest or Validatable.
     */
    private <Req extends ElasticsearchProxies.Proxy$ActionRequest, Resp> Resp $fr$performRequest(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, Set<Integer> ignores) { return null; }
    private <Req extends ElasticsearchProxies.Proxy$Validatable, Resp> Resp $fr$performRequest(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, Set<Integer> ignores) { return null; }
    /**
     * Asynchronous counterparts of the two overloads above, which also receive the caller's
     * listener and return the Cancellable that the wrappers pass back.
     */
    private <Req extends ElasticsearchProxies.Proxy$ActionRequest, Resp> ElasticsearchProxies.Proxy$Cancellable $fr$performRequestAsync(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, ElasticsearchProxies.Proxy$ActionListener<Resp> listener, Set<Integer> ignores) { return null; }
    private <Req extends ElasticsearchProxies.Proxy$Validatable, Resp> ElasticsearchProxies.Proxy$Cancellable $fr$performRequestAsync(Req request, ElasticsearchProxies.Proxy$CheckedFunction<Req, ElasticsearchProxies.Proxy$Request, IOException> requestConverter, ElasticsearchProxies.Proxy$RequestOptions options, ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, ElasticsearchProxies.Proxy$ActionListener<Resp> listener, Set<Integer> ignores) { return null; }
    /**
     * Supplies the listener that wrapResponseListener decorates, given the same responseConverter,
     * actionListener and ignores it received.
     */
    private <Resp> ElasticsearchProxies.Proxy$ResponseListener $fr$wrapResponseListener(ElasticsearchProxies.Proxy$CheckedFunction<ElasticsearchProxies.Proxy$Response, Resp, IOException> responseConverter, ElasticsearchProxies.Proxy$ActionListener<Resp> actionListener, Set<Integer> ignores)  {return null;}
}
