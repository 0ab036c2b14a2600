/*
 * Hooks request building for Apache async request producers. `generateRequest` builds the request
 * through `$fr$generateRequest` and then adds tracing. If the thread-local `AsyncHelper` flag is
 * set, it starts a tracing transaction and span, injects that span's context into the request, and
 * passes both to any attached future. Otherwise it injects the thread's current context.
 * Per-instance fields (request, transaction, future, create flag, parent span) are exposed through
 * IFRHttpAsyncRequestProducer. `$fr$setFuture` must be called before `generateRequest` if the
 * future is to receive the span.
 */
package java.mixins.fusionreactor.api.httpclient.async;

import java.io.IOException;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;

@ClassMatcher(

		implementz = "org/apache/http/nio/protocol/HttpAsyncRequestProducer",
		packageRestraint = "org/apache/http/",
		interfaceType = HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer.class,
		systemKey = "fr.mixin.httpclient")
public class HttpAsyncRequestProducer
{

	/**
	 * `generateRequest` obtains the request from this method, and here it returns null.
	 */
	public Proxy$HttpRequest $fr$generateRequest() throws IOException, Proxy$HttpException
	{
		return null;
	}

	@MethodReplacer(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpRequest", newName = "org/apache/http/HttpRequest"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpException", newName = "org/apache/http/HttpException")

	})
	public Proxy$HttpRequest generateRequest() throws IOException, Proxy$HttpException
	{
		Proxy$HttpRequest request;
		try {
			request = $fr$generateRequest();
		} catch (Throwable t) {
			// A failed build must not leave the flag set for the next request on this thread.
			AsyncHelper.CREATE_ASYNC_TRANSACTION.set(Boolean.FALSE);
			// `t` is caught as Throwable, but precise rethrow lets it propagate because the try
			// can only throw IOException, Proxy$HttpException or unchecked types.
			throw t;
		}

		try
		{
			// The future is null unless `$fr$setFuture` ran earlier, and then the transaction is
			// stored only on this producer.
			BasicFuture.IFRBasicFuture future = $fr$getFuture();
			try {
				if (AsyncHelper.CREATE_ASYNC_TRANSACTION.get().booleanValue()) {

					// A new tracing transaction named "HttpClient" is started, and a span opened
					// on it supplies the context injected into the request.
					ITransaction txn = Management.getTransactionFactory().createTracingTransaction("HttpClient", null, true, false);
					Object span = Management.getTracesAPIWrapper().startSpan(txn, null, false, null);
					Management.getTraceInjector().injectSpecificContext(request,span);
					$fr$setTransaction(txn);

					// The span and transaction are handed to the future so they can be reached
					// from it once the request is in flight.
					if (future != null) {
						future.$fr$setSpan(span);
						future.$fr$setTransaction(txn);
					}
				} else {
					// When the flag is false, no transaction is created, and the request carries
					// the thread's existing trace context instead.
					Management.getTraceInjector().injectCurrentContext(request);
				}
			} catch (Throwable t) {
			} finally {
				// The flag is reset whether tracing succeeded or failed, so it applies to one
				// request only.
				AsyncHelper.CREATE_ASYNC_TRANSACTION.set(Boolean.FALSE); // ensure we clear the flag
			}
			// This runs even when tracing failed, because the inner catch swallows the error, so
			// `$fr$getRequest` returns the built request.
			$fr$setRequest(request);
		}
		catch(Throwable t)
		{
		}

		// The same request object is returned, possibly carrying injected context, and tracing
		// errors never reach the caller.
		return request;
	}

	/**
	 * These FieldMixin fields hold per-producer state and stay null or false until their setters
	 * run.
	 */
	@FieldMixin
	private Object $fr$request;

	@MixinMethod
	public Object $fr$getRequest()
	{
		return $fr$request;
	}

	@MixinMethod
	public void $fr$setRequest(Object request)
	{
		$fr$request = request;
	}

	@FieldMixin
	private ITransaction $fr$transaction;

	@MixinMethod
	public ITransaction $fr$getTransaction()
	{
		return $fr$transaction;
	}

	@MixinMethod
	public void $fr$setTransaction(ITransaction txn)
	{
		$fr$transaction = txn;
	}

	@FieldMixin
	private BasicFuture.IFRBasicFuture $fr$future;

	@MixinMethod
	public void $fr$setFuture(BasicFuture.IFRBasicFuture future)
	{
		$fr$future = future;
	}

	@MixinMethod
	public BasicFuture.IFRBasicFuture $fr$getFuture()
	{
		return $fr$future;
	}

	@FieldMixin
	private boolean $fr$createTransaction;

	@MixinMethod
	public void $fr$setCreateTransaction(boolean createTransaction)
	{
		$fr$createTransaction = createTransaction;
	}

	@MixinMethod
	public boolean $fr$getCreateTransaction()
	{
		return $fr$createTransaction;
	}

	@FieldMixin
	private Object $fr$parentSpan;

	@MixinMethod
	public void $fr$setParentSpan(Object parentSpan)
	{
		$fr$parentSpan = parentSpan;
	}

	@MixinMethod
	public Object $fr$getParentSpan()
	{
		return $fr$parentSpan;
	}

	/**
	 * The mapping pairs Proxy$HttpHost with `org/apache/http/HttpHost`, so callers receive the
	 * target as a plain Object.
	 */
	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpHost",newName = "org/apache/http/HttpHost")
	})
	public Object $fr$getTarget()
	{
		return getTarget();
	}
	
	/** these are basically references to the actual http resources, we simply present as empty types to make API calls work **/
	private interface Proxy$HttpRequest {}
	private static class Proxy$HttpHost {}
	private static class Proxy$HttpException extends Exception {}
	
	/**
	 * Returns null here, and `$fr$getTarget` delegates to it.
	 */
	public Proxy$HttpHost getTarget()
	{
		return null;
	}

	public interface IFRHttpAsyncRequestProducer {
		Object $fr$getRequest();
		Object $fr$getTarget();

		ITransaction $fr$getTransaction();

		void $fr$setTransaction(ITransaction txn);

		void $fr$setFuture(BasicFuture.IFRBasicFuture future);

		BasicFuture.IFRBasicFuture $fr$getFuture();

		void $fr$setCreateTransaction(boolean createTransaction);

		boolean $fr$getCreateTransaction();

		void $fr$setParentSpan(Object parentSpan);

		Object $fr$getParentSpan();
	}
}
