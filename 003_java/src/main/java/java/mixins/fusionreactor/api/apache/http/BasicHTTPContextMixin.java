/*
 * Adds two per-instance slots to org/apache/http/protocol/BasicHttpContext, a transaction and a
 * parent context, each with a setter and a getter. The nested $fr$IBasicHTTPContext interface
 * declares the same four accessors, so callers can reach them through that type. Getters return
 * null until the matching setter runs, and a later set overwrites the earlier value.
 */
package java.mixins.fusionreactor.api.apache.http;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value = "org/apache/http/protocol/BasicHttpContext", interfaceType = BasicHTTPContextMixin.$fr$IBasicHTTPContext.class, systemKey = "fr.mixin.apache.http.basichttpcontext")
public class BasicHTTPContextMixin
{

	@FieldMixin
	private ITransaction $fr$transaction;
	
	@FieldMixin
	private Object $fr$parentContext;
	

	@MixinMethod
	public void $fr$setTransaction(ITransaction transaction)
	{
		$fr$transaction = transaction;
	}
	
	@MixinMethod
	public ITransaction $fr$getTransaction()
	{
		return $fr$transaction;
	}
	
	@MixinMethod
	public void $fr$setParentContext(Object parentContext)
	{
		$fr$parentContext = parentContext;
	}
	
	@MixinMethod
	public Object $fr$getParentContext()
	{
		return $fr$parentContext;
	}
	
	public interface $fr$IBasicHTTPContext {

		public ITransaction $fr$getTransaction();
		
		public void $fr$setTransaction(ITransaction transaction);
		
		public Object $fr$getParentContext();
		
		public void $fr$setParentContext(Object parentContext);
		
	}
	
}
