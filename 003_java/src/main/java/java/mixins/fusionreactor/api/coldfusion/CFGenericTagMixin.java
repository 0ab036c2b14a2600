/*
 * Gives code a typed way to read the fContext field of coldfusion/tagext/GenericTag. @FieldGetter
 * names that field and its FusionContext type, and the nested interface exposes the getter as
 * $fr$getFusionContext returning Object.
 */
package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

@ClassMatcher(value = "coldfusion/tagext/GenericTag", interfaceType = CFGenericTagMixin.$fr$ICFGenericTagMixin.class, systemKey = "fr.mixin.coldfusion.cfgenerictag")
public abstract class CFGenericTagMixin {

	@FieldGetter(value = "fContext", fieldType = "coldfusion/filter/FusionContext")
	Object $fr$getFusionContext() {return null;}
	
	
	public interface $fr$ICFGenericTagMixin {

		public Object $fr$getFusionContext();
		
	}
}
