/*
 * Describes a clear-scroll request by the list of scroll ids it holds, in both its description and
 * its pivot.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Arrays;
import java.util.List;

// org/elasticsearch/action/search/ClearScrollRequest
@ClassMatcher(
	interfaceType = ClearScrollRequest.IFRClearScrollRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
	value = "org/elasticsearch/action/search/ClearScrollRequest"
)
public class ClearScrollRequest implements ElasticRequest {

	public interface IFRClearScrollRequest extends ElasticRequest {
		public String $fr$pivot();
	}

	private List<String> scrollIds;

	@MixinMethod
	@Override
	public String $fr$description() {
		// The description reads the ids through scrollIds() and the pivot reads the scrollIds
		// field directly; both format them alike, so ids x and y give "[x, y]".
		return Arrays.toString(scrollIds().toArray());
	}

	@MixinMethod
	public String $fr$pivot() {
		return Arrays.toString(scrollIds.toArray());
	}

	public List<String> scrollIds(){ return null; }
}
