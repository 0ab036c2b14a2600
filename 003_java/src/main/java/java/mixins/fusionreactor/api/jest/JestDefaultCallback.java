/*
 * Times Jest's asynchronous HTTP callbacks as synthetic transactions linked to the request's
 * transaction. Other code stores that transaction and a start time through the
 * IFRJestDefaultCallback setters. completed and failed then read them, pass this callback to the
 * client's $fr$setCurrentThreadCallback, and create a "Jest"/"Callback" transaction that runs from
 * just after the start time until now. After that they run the $fr$completed or $fr$failed body.
 * Errors from creating or closing the tracking transaction are swallowed, while errors from the
 * body are recorded on it and rethrown.
 */
package java.mixins.fusionreactor.api.jest;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
		value="io/searchbox/client/http/JestHttpClient$DefaultCallback",
		systemKey="fr.mixin.jest",
		interfaceType=JestDefaultCallback.IFRJestDefaultCallback.class
		)
public class JestDefaultCallback<T> {

	private interface Proxy$HttpResponse {}
	
	public interface IFRJestDefaultCallback {
		void $fr$setTransaction(ITransaction txn);
		void $fr$setStartTime(long startTime);
		ITransaction $fr$getTransaction();
	}

	/**
	 * This stays null until $fr$setTransaction is called, and completed and failed skip all
	 * tracking while it is null.
	 */
	@FieldMixin
	public ITransaction $fr$transaction;
	
	/**
	 * Milliseconds on the System.currentTimeMillis scale. If it is never set it stays zero, so the
	 * span would start at time 1.
	 */
	@FieldMixin
	private long $fr$startTime;
	
	@MixinMethod
	public void $fr$setTransaction(ITransaction txn){
		$fr$transaction = txn;
	}
	
	@MixinMethod
	public ITransaction $fr$getTransaction(){
		return $fr$transaction;
	}
	
	@MixinMethod
	public void $fr$setStartTime(long startTime){
		$fr$startTime = startTime;
	}
	
	@MixinMethod
	public long $fr$getStartTime(){
		return $fr$startTime;
	}
	
	@DynamicFieldGetter("this$0")
	public Object $fr$getClient(){
		return null;
	}
	
	@MethodReplacer(mappings={
		@Mapping(oldName="java/mixins/fusionreactor/api/jest/JestDefaultCallback$Proxy$Action", newName="io/searchbox/action/Action"),
		@Mapping(oldName="java/mixins/fusionreactor/api/jest/JestDefaultCallback$Proxy$HttpResponse", newName="org/apache/http/HttpResponse")
	})
	public void completed(Proxy$HttpResponse response) {	
		// Declared outside the try so that the body's catch and finally can tell whether tracking
		// was set up.
		ITransaction callback = null;
		ITransaction txn = $fr$getTransaction();
		if(txn == null) {
			$fr$completed(response);
			return;
		}
		try{
			Object client = $fr$getClient();
			if(client instanceof JestHttpClient.IFRJestHttpClient){
				((JestHttpClient.IFRJestHttpClient)client).$fr$setCurrentThreadCallback(this);
			}
			
			// The span runs from one millisecond after the recorded start time until now. If the
			// factory is null, the throw is swallowed and callback stays null.
			callback = Management.getTransactionFactory().createSyntheticTransaction(
					"Jest", "Callback", $fr$getStartTime() + 1, System.currentTimeMillis());

			txn.link(callback);
			callback.setDescription("Callback: " + txn.getDescription());
		} catch (Throwable t) {}
		
		try {
			$fr$completed(response);
		} catch(Throwable t) {
			if (callback != null) {
				callback.setTrappedThrowable(t);
			}
			// The same throwable is rethrown after it is recorded, so callers see the same failure
			// they would see without tracking.
			throw t;
		} finally {
			try {
				if(callback != null) {
					// Closing in finally ends the span whether the body returned or threw.
					callback.close();
				}
			}catch(Throwable t){}
		}
	}

	@MethodReplacer(mappings=
		{@Mapping(oldName="java/mixins/fusionreactor/api/jest/JestDefaultCallback$Proxy$Action", newName="io/searchbox/action/Action")
	})
	public void failed(Exception e) {
		ITransaction callback = null;
		ITransaction txn = $fr$getTransaction();
		if(txn == null) {
			$fr$failed(e);
			return;
		}
		
		try {
			Object client = $fr$getClient();
			if(client instanceof JestHttpClient.IFRJestHttpClient){
				((JestHttpClient.IFRJestHttpClient)client).$fr$setCurrentThreadCallback(this);
			}
			
			callback = Management.getTransactionFactory().createSyntheticTransaction(
					"Jest", "Callback", $fr$getStartTime() + 1, System.currentTimeMillis());
	
			txn.link(callback);
			callback.setDescription("Callback: " + txn.getDescription());
			// The incoming exception is recorded on the callback transaction even when $fr$failed
			// itself returns normally.
			callback.setTrappedThrowable(e);
		} catch (Throwable t) {}
		
		try {
			$fr$failed(e);
		} catch(Throwable t) {
			if (callback != null) {
				callback.setTrappedThrowable(t);
			}
			throw t;
		} finally {
			// Catch everything to ensure that closing the transaction
			//   is not the thing that scuppers things 
			try {
				if(callback != null) {
					callback.close();
				}
				// No response is deserialized after a failure, so the thread callback set above is
				// cleared here rather than by deserializeResponse.
				Object client = $fr$getClient();
				if(client instanceof JestHttpClient.IFRJestHttpClient){
					((JestHttpClient.IFRJestHttpClient)client).$fr$setCurrentThreadCallback(null);
				}
			}catch(Throwable t){}
		}
	}
	
	public void $fr$completed(Proxy$HttpResponse response) {
	}
	
	public void $fr$failed(Exception e) {
	}
}
