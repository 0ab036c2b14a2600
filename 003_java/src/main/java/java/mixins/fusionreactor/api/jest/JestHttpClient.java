/*
 * Wraps the Jest HTTP client's synchronous and asynchronous execute calls in transactions. Each
 * call creates a transaction labelled with the action's class name, records the index as
 * description and pivot, and stores the transaction in a per-thread slot so prepareRequest can add
 * the request's host or authority as the data source. After a synchronous call, the status code,
 * error flag, error message and JSON body are recorded before the transaction is closed and the
 * slot is cleared. For asynchronous calls, deserializeResponse records results on the transaction
 * held by the callback in the thread's callback slot, then clears that slot. Tracking failures are
 * swallowed, so only the delegated call's throwable reaches the caller.
 */
package java.mixins.fusionreactor.api.jest;

import java.io.IOException;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.net.URI;

/**
 * Mixin template to add automatic tracing to JestHttpClient.
 * <p>
 * The private Proxy$ types stand in for the library types and are renamed to them as the mixin is applied.
 */
@ClassMatcher(value = "io/searchbox/client/http/JestHttpClient", systemKey = "fr.mixin.jest", interfaceType = JestHttpClient.IFRJestHttpClient.class)
public class JestHttpClient {

  /**
   * Per-thread transaction that execute and executeAsync set and that prepareRequest reads. It is
   * removed in their finally blocks so a reused thread does not carry it into the next call.
   */
  @FieldMixin
  private ThreadLocal<ITransaction> $fr$transaction;

  /**
   * Per-thread callback object, set through $fr$setCurrentThreadCallback. deserializeResponse
   * reads it and removes it after every response.
   */
  @FieldMixin
  private ThreadLocal<Object> $fr$callback;

  /**
   * Both fields stay null until this runs: execute and executeAsync run it on their first call.
   */
  @MixinMethod
  public void $fr$init() {
    $fr$transaction = new ThreadLocal<ITransaction>();
    $fr$callback = new ThreadLocal<Object>();
  }

  @MixinMethod
  public ITransaction $fr$getCurrentThreadTxn() {
    // Requires $fr$init to have run first, since the field starts null; returns null when no
    // transaction is set on this thread.
    return $fr$transaction.get();
  }

  @MixinMethod
  public Object $fr$getCurrentThreadCallback() {
    return $fr$callback.get();
  }

  @MixinMethod
  public void $fr$setCurrentThreadCallback(Object callback) {
    $fr$callback.set(callback);
  }

  @MethodReplacer(mappings = {
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$JestResult", newName = "io/searchbox/client/JestResult"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$Action", newName = "io/searchbox/action/Action"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$ElasticsearchVersion", newName = "io/searchbox/client/config/ElasticsearchVersion"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$RequestConfig", newName = "org/apache/http/client/config/RequestConfig")})
  public <T extends Proxy$JestResult> T execute(Proxy$Action<T> clientRequest, Proxy$RequestConfig requestConfig) throws IOException {
    // Stays null if transaction setup fails, and the later null checks then skip all tracking
    // while the call is still delegated.
    ITransaction txn = null;
    T result = null;
    try {
      // The simple class name labels the transaction and starts its description; an action class
      // Search gives "Search".
      String action = clientRequest.getClass().getSimpleName();
      txn = Management.getTransactionFactory().createTransaction("Jest", action, true);
      // The fields are created lazily on the first call, because nothing else shown initialises
      // them.
      if ($fr$transaction == null) {
        $fr$init();
      }
      $fr$transaction.set(txn);

      String index = null;
      // Only actions exposing the index interface get a description; for other actions index stays
      // null and null is stored as the pivot.
      if (clientRequest instanceof AbstractAction.IFRAbstractionAction) {
        index = ((AbstractAction.IFRAbstractionAction)clientRequest).$fr$getIndex();

        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(action);
        descriptionBuilder.append(": ");
        // Index "a,b" gives "Search: [a,b]" and "logs" gives "Search: logs". A null index throws
        // here, and the catch then skips the pivot and type properties, even though the
        // transaction is already created and stored on the thread.
        if (index.contains(",")) {
          descriptionBuilder.append("[");
          descriptionBuilder.append(index);
          descriptionBuilder.append("]");
        } else {
          descriptionBuilder.append(index);
        }
        txn.setDescription(descriptionBuilder.toString());
      }

      txn.setInternalProperty("__txn_pivot", index);
      txn.setInternalProperty("__txn_ds_type", "external");

    } catch (Throwable e) {
      // Continue untracked if the transaction could not be set up
    }

    try {
      // Runs whether or not tracking was set up.
      result = $fr$execute(clientRequest, requestConfig);
    } catch (Throwable t) {
      if (txn != null) {
        txn.setTrappedThrowable(t);
      }
      // Rethrows the original throwable unchanged; precise rethrow lets this compile with only
      // IOException declared.
      throw t;
    } finally {
      try {
        // Result is null when the delegate threw, so then only the close below happens.
        if ((result != null) &&  (txn != null)) {
          txn.setProperty("StatusCode", result.getResponseCode());
          // The status code is recorded for every result; only unsuccessful ones are also flagged
          // as errors and given the message.
          if (!result.isSucceeded()) {
            txn.setFlaggedAsError(true);
            txn.setProperty("ErrorMessage", result.getErrorMessage());
          }
          String resultAsJson = result.getJsonString();
          if (resultAsJson != null) {
            // getBytes uses the platform default charset.
            JsonDataTrackerUtils.trackJsonOutput(resultAsJson.getBytes(), "application/json", txn.unwrap());
          }
        }
      } catch (Throwable e) {
    	// Never orphan a transaction
      }

      // A separate try, so a failure while recording the result cannot stop the close and the
      // removal.
      try {
        if (txn != null) {
          txn.close();
        }
        // Can still be null if createTransaction threw on the very first call, before $fr$init
        // ran.
        if ($fr$transaction != null) {
          $fr$transaction.remove();
        }
      } catch (Throwable e) {
          // Never orphan a transaction
      }
    }
    return result;
  }

  @MethodReplacer(mappings = {
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$JestResult", newName = "io/searchbox/client/JestResult"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$Action", newName = "io/searchbox/action/Action"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$ElasticsearchVersion", newName = "io/searchbox/client/config/ElasticsearchVersion"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$RequestConfig", newName = "org/apache/http/client/config/RequestConfig"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$JestResultHandler", newName = "io/searchbox/client/JestResultHandler")})
  public <T extends Proxy$JestResult> void executeAsync(Proxy$Action<T> clientRequest, Proxy$JestResultHandler<? super T> resultHandler, Proxy$RequestConfig requestConfig) {
    ITransaction txn = null;
    try {
      String action = clientRequest.getClass().getSimpleName();
      // The async transaction is labelled with an "Async" suffix, e.g. "SearchAsync", while the
      // description keeps the plain name.
      txn = Management.getTransactionFactory().createTransaction("Jest", action + "Async", true);
      if ($fr$transaction == null) {
        $fr$init();
      }
      $fr$transaction.set(txn);

      String index = null;
      if (clientRequest instanceof AbstractAction.IFRAbstractionAction) {
        index = ((AbstractAction.IFRAbstractionAction)clientRequest).$fr$getIndex();

        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(action);
        descriptionBuilder.append(": ");
        if (index.contains(",")) {
          descriptionBuilder.append("[");
          descriptionBuilder.append(index);
          descriptionBuilder.append("]");
        } else {
          descriptionBuilder.append(index);
        }
        txn.setDescription(descriptionBuilder.toString());
      }

      txn.setInternalProperty("__txn_pivot", index);
      txn.setInternalProperty("__txn_ds_type", "external");
    } catch (Throwable e) {
      // Continue untracked if the transaction could not be set up
    }

    try {
      // The transaction is closed as soon as this returns, so it spans only the submission; the
      // results are recorded later by deserializeResponse on the callback's transaction.
      $fr$executeAsync(clientRequest, resultHandler, requestConfig);
    } catch (Throwable t) {
      if (txn != null) {
        txn.setTrappedThrowable(t);
      }
      throw t;
    } finally {
      try {
        if (txn != null) {
          txn.close();
        }
        if ($fr$transaction != null) {
          $fr$transaction.remove();
        }
      } catch (Throwable e) {
          // Never orphan a transaction
      }
    }
  }

  @MethodReplacer(mappings = {
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$JestResult", newName = "io/searchbox/client/JestResult"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$HttpUriRequest", newName = "org/apache/http/client/methods/HttpUriRequest"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$Action", newName = "io/searchbox/action/Action"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$RequestConfig", newName = "org/apache/http/client/config/RequestConfig")})
  protected <T extends Proxy$JestResult> Proxy$HttpUriRequest prepareRequest(Proxy$Action<T> clientRequest, Proxy$RequestConfig requestConfig) {
    // Delegates first and always returns this request, so tracking errors cannot change what the
    // caller gets.
    Proxy$HttpUriRequest request = $fr$prepareRequest(clientRequest, requestConfig);
    try {
      // If $fr$init never ran this throws NullPointerException, which the catch absorbs, leaving
      // the request untracked.
      ITransaction txn = $fr$transaction.get();
      if (txn == null) {
        return request;
      }
      /*
       * Extract the host (or else the authority) and put it in the transaction as the data source.
       */
      URI uri = request.getURI();
      String host = uri.getHost();
      if ((host != null) && !host.isEmpty()) {
        txn.setInternalProperty("__txn_data_source", host);
      } else {
        String authority = uri.getAuthority();
        if ((authority != null) && !authority.isEmpty()) {
          txn.setInternalProperty("__txn_data_source", authority);
        }
      }
    } catch (Throwable e) {
      // Do nothing, can't do anything useful here
    }
    return request;
  }

  // Records the result on the transaction of the current thread's async callback, if any
  @MethodReplacer(mappings = {
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$JestResult", newName = "io/searchbox/client/JestResult"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$HttpResponse", newName = "org/apache/http/HttpResponse"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$HttpRequest", newName = "org/apache/http/HttpRequest"),
      @Mapping(oldName = "java/mixins/fusionreactor/api/jest/JestHttpClient$Proxy$Action", newName = "io/searchbox/action/Action")})
  private <T extends Proxy$JestResult> T deserializeResponse(Proxy$HttpResponse response, Proxy$HttpRequest httpRequest, Proxy$Action<T> clientRequest) throws IOException {
    // The original deserialization runs first, and its result is returned unchanged on every path.
    T result = $fr$deserializeResponse(response, httpRequest, clientRequest);
    try {
      Object callback = $fr$getCurrentThreadCallback();
      // Only callbacks exposing IFRJestDefaultCallback carry a transaction; a null or any other
      // callback skips recording.
      if (callback instanceof JestDefaultCallback.IFRJestDefaultCallback) {
        ITransaction txn = ((JestDefaultCallback.IFRJestDefaultCallback)callback).$fr$getTransaction();
        if ((txn != null) && (result != null)) {
          txn.setProperty("StatusCode", result.getResponseCode());
          if (!result.isSucceeded()) {
            txn.setFlaggedAsError(true);
            txn.setProperty("ErrorMessage", result.getErrorMessage());
          }
          String resultAsJson = result.getJsonString();
          if (resultAsJson != null) {
            JsonDataTrackerUtils.trackJsonOutput(resultAsJson.getBytes(), "application/json", txn.unwrap());
          }
        }
      }
    } catch (Throwable e) {
      // Do not throw any exceptions at all
      try {
        // The callback is cleared on both paths, so a later response on this thread cannot record
        // onto a stale transaction.
        $fr$callback.remove();
      } catch (Throwable e1) {
        // Well, that's us done
      }
      return result;
    }
    try {
      $fr$callback.remove();
    } catch (Throwable e) {
      // Well, that's us done
    }
    return result;
  }

  /**
   * Each of these private types declares only the members this class calls.
   */
  private interface Proxy$RequestConfig {
  }

  private interface Proxy$HttpResponse {
  }

  private interface Proxy$HttpRequest {
  }

  private interface Proxy$HttpUriRequest {
    URI getURI();
  }

  private abstract static class Proxy$JestResult {
    abstract boolean isSucceeded();
    abstract int getResponseCode();
    abstract String getJsonString();
    abstract String getErrorMessage();
  }
  
  private interface Proxy$JestResultHandler<T> {
  }
  
  private interface Proxy$Action<T> {
  }

  // Interface mixed into the target class
  public interface IFRJestHttpClient {
    /**
     * Lets code holding the target type reach initialisation, the callback slot and the current
     * thread's transaction.
     */
    void $fr$init();
    void $fr$setCurrentThreadCallback(Object callback);
    ITransaction $fr$getCurrentThreadTxn();
  }

  /**
   * The replaced methods above make their delegated calls to these methods, which keep matching
   * signatures.
   */
  public <T extends Proxy$JestResult> T $fr$execute(Proxy$Action<T> clientRequest, Proxy$RequestConfig requestConfig) { return null; }
  public <T extends Proxy$JestResult> void $fr$executeAsync(Proxy$Action<T> clientRequest, Proxy$JestResultHandler<? super T> resultHandler, Proxy$RequestConfig requestConfig) { }
  protected <T extends Proxy$JestResult> Proxy$HttpUriRequest $fr$prepareRequest(Proxy$Action<T> clientRequest, Proxy$RequestConfig requestConfig) { return null; }
  private <T extends Proxy$JestResult> T $fr$deserializeResponse(Proxy$HttpResponse response, Proxy$HttpRequest httpRequest, Proxy$Action<T> clientRequest) throws IOException { return null; }

}
