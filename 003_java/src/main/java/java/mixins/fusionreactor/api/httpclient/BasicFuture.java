/*
 * Attaches tracing state to the matched future: a transaction, an HTTP context, a span and a
 * parent span, each in an injected field with getter and setter exposed through IFRBasicFuture.
 * The replaced completed, failed and cancel methods share one flow. A Pipeline transaction gets a
 * synthetic callback transaction that is ended before the future's own handler runs. Any other
 * transaction is ended directly, and the saved span is made current while the handler runs. In
 * every path the outer finally clears the span, transaction and HTTP context, so a later call
 * finds nothing stored.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Interposer for BasicFuture.
 */
@ClassMatcher(
		value = "org/apache/http/concurrent/BasicFuture",
		interfaceType = BasicFuture.IFRBasicFuture.class,
		systemKey = "fr.mixin.httpclient"
)
public class BasicFuture <T> {

	/**
	 * Set from outside through $fr$setTransaction, read once by whichever of completed, failed or
	 * cancel runs, then cleared in its finally block.
	 */
	@FieldMixin
	private ITransaction $fr$transaction;

	@FieldMixin
	private Object $fr$httpContext;

	@FieldMixin
	private Object $fr$span;

	@FieldMixin
	private Object $fr$parentSpan;

	@MixinMethod
	public ITransaction $fr$getTransaction() {
		return $fr$transaction;
	}

	@MixinMethod
	public void $fr$setTransaction(ITransaction transaction) {
		$fr$transaction = transaction;
	}

	@MixinMethod
	public void $fr$setHttpContext(Object httpContext) {
		$fr$httpContext = httpContext;
	}

	@MixinMethod
	public Object $fr$getHttpContext() {
		return $fr$httpContext;
	}

	/**
	 * Receives the outcome value (the result, the exception or the cancel flag) together with the
	 * transaction to close. The replaced methods call it once per completion: with the callback
	 * transaction for Pipeline, otherwise with the stored one, which may be null.
	 */
	@MixinMethod
	public void $fr$endTransaction(Object endTransactionData, ITransaction transaction) {
	}

	/**
	 * Example: a stored Pipeline transaction started at 1000 yields a callback transaction
	 * spanning 1001 to 1002. That callback is linked to the original, described as "Callback: "
	 * plus the original's description, given its QueryString if one is set, marked with
	 * __txn_hc_ignore and ended at once. The handler then runs with no span made current.
	 */
	@MethodReplacer
	public boolean completed(T endTransactionData) {
		boolean isPipelineTxn = false;
		ITransaction thisTxn = null;
		IScopeWrapper mgmtScope = null;
		try {
			// A transaction with the "Pipeline" sub-flavour gets a synthetic callback transaction
			try {
				thisTxn = $fr$getTransaction();
				if (thisTxn != null && thisTxn.getSubFlavour() != null && thisTxn.getSubFlavour().equals("Pipeline")) {
					isPipelineTxn = true;
					long startTime = thisTxn.getStartTime();
					ITransaction callbackTransaction = Management.getTransactionFactory().createSyntheticTracingTransaction("HttpClient", "Completed", true, startTime + 1, startTime + 2);
					Management.getTracesAPIWrapper().startSpan(callbackTransaction, $fr$getParentSpan(), false, null);
					thisTxn.link(callbackTransaction);
					callbackTransaction.setDescription("Callback: " + thisTxn.getDescription());
					String qString = (String) thisTxn.getProperty("QueryString");
					if (qString != null) {
						callbackTransaction.setProperty("QueryString", qString);
					}
					callbackTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
					$fr$endTransaction(endTransactionData, callbackTransaction);
				}
			} catch (Throwable ignored) {
			} finally {
				// The parent span is dropped whether the Pipeline branch ran, was skipped or
				// threw, because it only parents the callback span.
				$fr$setParentSpan(null);
			}

			// Allow the callback to complete before resetting $fr$transaction
			if (isPipelineTxn) {
				// On this path the stored transaction is not ended here and the saved span is not
				// made current.
				return $fr$completed(endTransactionData);
			}

			try {
				$fr$endTransaction(endTransactionData, thisTxn);
			} catch (Throwable ignored) {
			}

			Object savedSpan = $fr$getSpan();
			// With no saved span, the handler runs under whatever context is already current.
			if (savedSpan == null) {
				return $fr$completed(endTransactionData);
			}
			try {
				// Failure to make the span current is swallowed, so $fr$completed still runs; when
				// it succeeds, the handler runs with the request's span current.
				mgmtScope = Management.getTracesAPIWrapper().makeSpanCurrent(savedSpan);
			} catch (Throwable t) {
			}

			return $fr$completed(endTransactionData);
		} finally {
			// The scope opened above is closed even if the handler throws, before the fields are
			// reset.
			if (mgmtScope != null) {
				mgmtScope.close();
			}
			$fr$setSpan(null);
			$fr$setTransaction(null);
			$fr$setHttpContext(null);
		}
	}

	/**
	 * Follows the same steps as completed, with "Failed" as the callback name. For a non-Pipeline
	 * transaction the description is prefixed before ending, e.g. "GET /x" becomes "Failed - GET
	 * /x".
	 */
	@MethodReplacer
	public boolean failed(Exception endTransactionData) {
		boolean isPipelineTxn = false;
		ITransaction thisTxn = null;
		IScopeWrapper mgmtScope = null;
		try {
			// A transaction with the "Pipeline" sub-flavour gets a synthetic callback transaction
			try {
				thisTxn = $fr$getTransaction();
				if (thisTxn != null && thisTxn.getSubFlavour() != null && thisTxn.getSubFlavour().equals("Pipeline")) {
					isPipelineTxn = true;
					long startTime = thisTxn.getStartTime();
					ITransaction callbackTransaction = Management.getTransactionFactory().createSyntheticTracingTransaction("HttpClient", "Failed", true, startTime + 1, startTime + 2);
					Management.getTracesAPIWrapper().startSpan(callbackTransaction, $fr$getParentSpan(), false, null);
					thisTxn.link(callbackTransaction);
					callbackTransaction.setDescription("Callback: " + thisTxn.getDescription());
					String qString = (String) thisTxn.getProperty("QueryString");
					if (qString != null) {
						callbackTransaction.setProperty("QueryString", qString);
					}
					callbackTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
					$fr$endTransaction(endTransactionData, callbackTransaction);
				}
			} catch (Throwable ignored) {
			} finally {
				$fr$setParentSpan(null);
			}

			// Allow the callback to complete before resetting $fr$transaction
			if (isPipelineTxn) {
				return $fr$failed(endTransactionData);
			}

			try {
				if (thisTxn != null) {
					thisTxn.setDescription("Failed - " + thisTxn.getDescription());
				}
				$fr$endTransaction(endTransactionData, thisTxn);
			} catch (Throwable ignored) {
			}

			Object savedSpan = $fr$getSpan();
			if (savedSpan == null) {
				return $fr$failed(endTransactionData);
			}
			try {
				mgmtScope = Management.getTracesAPIWrapper().makeSpanCurrent(savedSpan);
			} catch (Throwable t) {
			}

			return $fr$failed(endTransactionData);
		} finally {
			if (mgmtScope != null) {
				mgmtScope.close();
			}
			$fr$setSpan(null);
			$fr$setTransaction(null);
			$fr$setHttpContext(null);
		}
	}

	/**
	 * Same steps as failed, with "Cancelled" as the callback name and description prefix; the
	 * boolean cancel flag is passed as the outcome value.
	 */
	@MethodReplacer
	public boolean cancel(boolean endTransactionData) {
		boolean isPipelineTxn = false;
		ITransaction thisTxn = null;
		IScopeWrapper mgmtScope = null;
		try {
			// A transaction with the "Pipeline" sub-flavour gets a synthetic callback transaction
			try {
				thisTxn = $fr$getTransaction();
				if (thisTxn != null && thisTxn.getSubFlavour() != null && thisTxn.getSubFlavour().equals("Pipeline")) {
					isPipelineTxn = true;
					long startTime = thisTxn.getStartTime();
					ITransaction callbackTransaction = Management.getTransactionFactory().createSyntheticTracingTransaction("HttpClient", "Cancelled", true, startTime + 1, startTime + 2);
					Management.getTracesAPIWrapper().startSpan(callbackTransaction, $fr$getParentSpan(), false, null);
					thisTxn.link(callbackTransaction);
					callbackTransaction.setDescription("Callback: " + thisTxn.getDescription());
					String qString = (String) thisTxn.getProperty("QueryString");
					if (qString != null) {
						callbackTransaction.setProperty("QueryString", qString);
					}
					callbackTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
					$fr$endTransaction(endTransactionData, callbackTransaction);
				}
			} catch (Throwable ignored) {
			} finally {
				$fr$setParentSpan(null);
			}

			// Allow the callback to complete before resetting $fr$transaction
			if (isPipelineTxn) {
				return $fr$cancel(endTransactionData);
			}

			try {
				if (thisTxn != null) {
					thisTxn.setDescription("Cancelled - " + thisTxn.getDescription());
				}
				$fr$endTransaction(endTransactionData, thisTxn);
			} catch (Throwable ignored) {
			}

			Object savedSpan = $fr$getSpan();
			if (savedSpan == null) {
				return $fr$cancel(endTransactionData);
			}
			try {
				mgmtScope = Management.getTracesAPIWrapper().makeSpanCurrent(savedSpan);
			} catch (Throwable t) {
			}

			return $fr$cancel(endTransactionData);
		} finally {
			if (mgmtScope != null) {
				mgmtScope.close();
			}
			$fr$setSpan(null);
			$fr$setTransaction(null);
			$fr$setHttpContext(null);
		}
	}

	/**
	 * Saved span for this future; made current around the handler in the non-Pipeline path, then
	 * always cleared.
	 */
	@MixinMethod
	public void $fr$setSpan(Object span) { $fr$span = span; }

	@MixinMethod
	public Object $fr$getSpan() { return $fr$span; }

	/**
	 * Parent for the callback span created in the Pipeline branch; cleared right after that
	 * branch, whether or not it ran.
	 */
	@MixinMethod
	public void $fr$setParentSpan(Object parentSpan) { $fr$parentSpan = parentSpan; }

	@MixinMethod
	public Object $fr$getParentSpan() { return $fr$parentSpan; }

	/**
	 * Called last by the matching replaced method, whose boolean result is passed straight back to
	 * the caller; $fr$failed and $fr$cancel are used the same way.
	 */
	private boolean $fr$completed(T endTransactionData) {
		return false;
	}

	private boolean $fr$failed(Exception endTransactionData) {
		return false;
	}

	private boolean $fr$cancel(boolean endTransactionData) {
		return false;
	}

	public interface IFRBasicFuture {

		void $fr$setTransaction(ITransaction transaction);
		ITransaction $fr$getTransaction();
		void $fr$setHttpContext(Object httpContext);
		Object $fr$getHttpContext();
		void $fr$setSpan(Object span);
		Object $fr$getSpan();
		void $fr$setParentSpan(Object parentSpan);
		Object $fr$getParentSpan();
	}
}
