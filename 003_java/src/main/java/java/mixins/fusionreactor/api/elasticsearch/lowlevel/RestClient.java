package java.mixins.fusionreactor.api.elasticsearch.lowlevel;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

// org/elasticsearch/client/RestClient
@ClassMatcher(
		interfaceType = RestClient.IFRRestClient.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch",
		value = "org/elasticsearch/client/RestClient"
)
public class RestClient {

	/**
	 * Implemented by the matched RestClient so other mixins can cast to it and reach the
	 * per-thread transaction.
	 */
	public interface IFRRestClient{
		void $fr$setTransaction(ITransaction transaction);
		ITransaction $fr$getTransaction();
	}

	@FieldMixin
	private ThreadLocal<ITransaction> $fr$txn;

	@MixinMethod
	public synchronized void $fr$setTransaction(ITransaction transaction){
		// Created on first use because the added field starts out null; synchronized so that two
		// threads cannot each create one.
		if(this.$fr$txn == null){
			this.$fr$txn = new ThreadLocal<ITransaction>();
		}
		// Null clears this thread's entry rather than storing null.
		if(transaction == null)
			this.$fr$txn.remove();
		else
			this.$fr$txn.set(transaction);
	}

	@MixinMethod
	public ITransaction $fr$getTransaction(){
		// No set call yet on this client, so there is no transaction.
		if($fr$txn == null)
			return null;
		return $fr$txn.get();
	}
}
