package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

// org/elasticsearch/client/core/GetSourceRequest
@ClassMatcher(
	interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
	value = "org/elasticsearch/client/core/GetSourceRequest"
)
class GetSourceRequest implements ElasticRequest {

	/**
	 * Describes the request by its index alone and returns whatever index() gives, including null.
	 */
	@MixinMethod
	@Override
	public String $fr$description() {
		return index();
	}

	public String index() { return null; }
}
