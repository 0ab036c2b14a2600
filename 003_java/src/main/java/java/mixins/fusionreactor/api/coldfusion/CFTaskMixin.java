/*
 * Exposes three fields of coldfusion/thread/Task through $fr$ICFTaskMixin: the original and the
 * current fusion contexts, plus the user thread name as a String. Both contexts are declared with
 * the coldfusion/filter/FusionContext field type but returned as Object. Each getter names its
 * field through @FieldGetter, and the class shares the systemKey fr.mixin.coldfusion.cfthread with
 * CFThreadMixin.
 */
package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

@ClassMatcher(value = "coldfusion/thread/Task", interfaceType = CFTaskMixin.$fr$ICFTaskMixin.class, systemKey = "fr.mixin.coldfusion.cfthread")
public abstract class CFTaskMixin
{

	@FieldGetter(value = "originalFusionContext", fieldType = "coldfusion/filter/FusionContext")
	Object $fr$getOriginalFusionContext(){return null;}

	@FieldGetter(value = "fusionContext", fieldType = "coldfusion/filter/FusionContext")
	Object $fr$getFusionContext(){return null;}
	
	@FieldGetter("userThreadName")
	String $fr$getUserThreadName(){return null;}
	
	public interface $fr$ICFTaskMixin {

		public Object $fr$getFusionContext();
		
		public String $fr$getUserThreadName();

		public Object $fr$getOriginalFusionContext();

	}
	
}
