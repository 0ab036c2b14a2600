/*
 * Describes a reindex request as one line with its source and destination. The source part comes
 * from the wrapped search request's own description, and the destination part from the destination
 * IndexRequest's index.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;

// org/elasticsearch/index/reindex/ReindexRequest
@ClassMatcher(
		interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch",
		value = "org/elasticsearch/index/reindex/ReindexRequest"
)
class ReindexRequest implements ElasticRequest {

	//javac compiler thinks this field is not used
	@SuppressWarnings("CanBeFinal")
	private ElasticsearchProxies.Proxy$IndexRequest destination;

	/**
	 * Two types are mapped: IndexRequest for the destination field and SearchRequest for what
	 * getSearchRequest() returns.
	 */
	@Override
	@MixinMethod(
			mappings = {
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$IndexRequest",
							newName = "org/elasticsearch/action/index/IndexRequest"
					),
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$SearchRequest",
							newName = "org/elasticsearch/action/search/SearchRequest"
					)
			}
	)
    public String $fr$description() {
        StringBuilder sources = new StringBuilder();
        ElasticsearchProxies.Proxy$SearchRequest searchRequest = getSearchRequest();
        // When the search request is null or lacks the ElasticRequest mixin, the source part stays
        // empty, giving for example "Source: , Destination: archive".
        if(searchRequest instanceof ElasticRequest){
            sources.append(((ElasticRequest) searchRequest).$fr$description());
        }
        // With a source description of logs and a destination index of archive, the result is
        // "Source: logs, Destination: archive".
        return "Source: " + sources.toString() + ", Destination: " + destination.index();
    }

	private ElasticsearchProxies.Proxy$SearchRequest getSearchRequest() { return null; }
}
