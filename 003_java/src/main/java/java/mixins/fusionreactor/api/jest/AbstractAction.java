/*
 * Exposes the Jest action's protected indexName field through $fr$getIndex, declared on
 * IFRAbstractionAction so that other code can read an action's index name.
 */
package java.mixins.fusionreactor.api.jest;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
		value="io/searchbox/action/AbstractAction",
		interfaceType=AbstractAction.IFRAbstractionAction.class,
		systemKey = "fr.mixin.jest"
		)
public class AbstractAction {
	
	public interface IFRAbstractionAction {
		String $fr$getIndex();
	}
	
	protected String indexName;

	@MixinMethod
	public String $fr$getIndex(){
		return this.indexName;
	}
}
