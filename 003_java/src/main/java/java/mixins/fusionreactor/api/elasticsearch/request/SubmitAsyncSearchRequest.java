/*
 * Describes a submit-async-search request by its target indices.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Arrays;

@ClassMatcher(
	interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
	value = "org/elasticsearch/client/asyncsearch/SubmitAsyncSearchRequest"
)
class SubmitAsyncSearchRequest implements ElasticRequest {

	@MixinMethod
	@Override
	public String $fr$description() {
		String[] indices = getIndices();
		// A single index is returned bare, so logs gives logs. None or several indices are
		// bracketed, giving "[]" or "[a, b]".
		if (indices.length == 1) {
			return indices[0];
		} else {
			return Arrays.toString(indices);
		}
	}

	public String[] getIndices(){ return null; }
}
