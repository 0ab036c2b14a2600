package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

// org/elasticsearch/client/core/TermVectorsRequest
@ClassMatcher(
	interfaceType =  ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
	value = "org/elasticsearch/client/core/TermVectorsRequest"
)
class TermVectorsRequest implements ElasticRequest {
	/**
	 * Describes the request by its single index. This is the value MultiTermVectorsRequest
	 * collects for each entry.
	 */
	@MixinMethod
	@Override
	public String $fr$description() {
		return getIndex();
	}

	public String getIndex(){return null; }
}
