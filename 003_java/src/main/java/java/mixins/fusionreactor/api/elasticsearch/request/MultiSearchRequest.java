/*
 * Describes a multi-search request as the bracketed list of the descriptions of its sub-search
 * requests, in list order.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// org/elasticsearch/action/search/MultiSearchRequest
@ClassMatcher(
		interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch",
		value = "org/elasticsearch/action/search/MultiSearchRequest"
)
class MultiSearchRequest implements ElasticRequest {

	/**
	 * Holds the sub-requests; the mapping on $fr$description retypes the elements to
	 * SearchRequest.
	 */
	private final List<ElasticsearchProxies.Proxy$SearchRequest> requests = new ArrayList<ElasticsearchProxies.Proxy$SearchRequest>();

	@Override
    @MixinMethod(
            mappings = {
                    @Mapping(
                            oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$SearchRequest",
                            newName = "org/elasticsearch/action/search/SearchRequest"
                    )
            }
    )
	public String $fr$description() {
		List<String> indices = new ArrayList<String>();
		for (ElasticsearchProxies.Proxy$SearchRequest request : requests) {
			// Only sub-requests that carry the ElasticRequest mixin are listed and the rest are
			// skipped silently. So two searches, one on logs and one without the mixin, give
			// "[logs]".
			if (request instanceof ElasticRequest) {
				indices.add(((ElasticRequest) request).$fr$description());
			}
		}
		return Arrays.toString(indices.toArray());
	}
}
