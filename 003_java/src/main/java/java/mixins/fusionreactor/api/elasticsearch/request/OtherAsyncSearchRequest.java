package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Both async search request kinds are described by id, e.g. "Id: abc". A null id prints "Id:
 * null".
 */
@ClassMatcher(
		value = {
				"org/elasticsearch/client/asyncsearch/DeleteAsyncSearchRequest",
				"org/elasticsearch/client/asyncsearch/GetAsyncSearchRequest"
		},
		interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch")
class OtherAsyncSearchRequest implements ElasticRequest {

	@MixinMethod
	@Override
	public String $fr$description() {
		return "Id: " + getId();
	}

	public String getId() { return null; }
}
