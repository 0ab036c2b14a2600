/*
 * Adds a transaction slot and a parent-context slot to coldfusion/filter/FusionContext, each read
 * and written through a getter and setter that $fr$IFusionContextMixin also declares. Both slots
 * are typed Object here, unlike the ITransaction slot in BasicHTTPContextMixin, and they read null
 * until set.
 */
package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value = "coldfusion/filter/FusionContext", interfaceType = FusionContextMixin.$fr$IFusionContextMixin.class, systemKey = "fr.mixin.coldfusion.fusioncontext")
public class FusionContextMixin
{

	@FieldMixin
	private Object $fr$transaction;
	
	@FieldMixin
	private Object $fr$parentContext;
	
	@MixinMethod
	public Object $fr$getTransaction() {
		return $fr$transaction;
	}
	
	
	@MixinMethod
	public void $fr$setTransaction(Object $fr$transaction) {
		this.$fr$transaction = $fr$transaction;
	}
	
	@MixinMethod
	public Object $fr$getParentContext()
	{
		return $fr$parentContext;
	}
	
	@MixinMethod
	public void $fr$setParentContext(Object parentContext)
	{
		$fr$parentContext = parentContext;
	}
	
	public interface $fr$IFusionContextMixin
	{

		/**
		 * Declared with no mixin body in this class, unlike the four $fr$ accessors below it.
		 */
		public String getPagePath();
		
		public Object $fr$getTransaction();
		
		public void $fr$setTransaction(Object transaction);
		
		public Object $fr$getParentContext();
		
		public void $fr$setParentContext(Object parentContext);

	}
	
	
}
