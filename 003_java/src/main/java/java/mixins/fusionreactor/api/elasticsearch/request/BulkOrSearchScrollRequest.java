/*
 * Gives bulk and search-scroll requests a description and a pivot string from one shared mixin
 * body. Both methods branch on the runtime simple class name. A bulk request yields
 * getDescription() or its indices set, and a scroll request yields its scrollId for both methods.
 * Any other class yields null.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@ClassMatcher(
		value = {
				"org/elasticsearch/action/search/SearchScrollRequest",
				"org/elasticsearch/action/bulk/BulkRequest"
		},
		interfaceType = BulkOrSearchScrollRequest.IFRBulkOrSearchScrollRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch")
public class BulkOrSearchScrollRequest implements ElasticRequest {

	public interface IFRBulkOrSearchScrollRequest extends ElasticRequest {
		public String $fr$pivot();
	}

	private String scrollId;

	private final Set<String> indices = new HashSet<String>();

	@MixinMethod
	@Override
	public String $fr$description() {
		// getSimpleName drops the package, and the match is exact, so a subclass with another
		// simple name falls through to null.
		String simpleName = this.getClass().getSimpleName();

		if (simpleName.equals("BulkRequest")) {
			return getDescription();
		} else if (simpleName.equals("SearchScrollRequest")) {
			return scrollId;
		}

		return null;
	}

	@MixinMethod
	public String $fr$pivot() {
		String simpleName = this.getClass().getSimpleName();

		if (simpleName.equals("BulkRequest")) {
			// With indices a and b this gives "[a, b]" in the set's iteration order; an empty set
			// gives "[]".
			return Arrays.toString(indices.toArray());
		} else if (simpleName.equals("SearchScrollRequest")) {
			return scrollId;
		}

		return null;
	}

	//should be bulk
	public String getDescription(){ return null; }
}
