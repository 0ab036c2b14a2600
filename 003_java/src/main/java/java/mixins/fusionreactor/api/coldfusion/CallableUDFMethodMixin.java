/*
 * Adds to ColdFusion's CallableUDFMethod getters for its fusionContext and udfMethod fields, which
 * callers reach by casting to $fr$ICallableUDFMethodMixin.
 */
package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

/**
 * Gives a runAsync call the fusion context it was submitted from and the function it runs.
 */
@ClassMatcher(value = "coldfusion/runtime/async/CallableUDFMethod", interfaceType = CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin.class, systemKey = "fr.mixin.coldfusion.runasync")
public abstract class CallableUDFMethodMixin
{

	@FieldGetter(value = "fusionContext", fieldType = "coldfusion/filter/FusionContext")
	FusionContextMixin.$fr$IFusionContextMixin $fr$getFusionContext(){return null;}

	@FieldGetter(value = "udfMethod", fieldType = "coldfusion/runtime/UDFMethod")
	Object $fr$getUDFMethod(){return null;}

	/**
	 * The interface the woven class implements.
	 */
	public interface $fr$ICallableUDFMethodMixin {

		public FusionContextMixin.$fr$IFusionContextMixin $fr$getFusionContext();

		public Object $fr$getUDFMethod();

	}

}
