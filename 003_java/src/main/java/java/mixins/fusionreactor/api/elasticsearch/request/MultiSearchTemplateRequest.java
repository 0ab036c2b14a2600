/*
 * Describes a multi-search-template request in three steps. It unwraps each template sub-request
 * to its SearchRequest and takes that request's description. It then brackets the descriptions
 * into one list in sub-request order.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// org/elasticsearch/script/mustache/MultiSearchTemplateRequest
@ClassMatcher(
		interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch",
		value = "org/elasticsearch/script/mustache/MultiSearchTemplateRequest"
)
class MultiSearchTemplateRequest implements ElasticRequest {

    /**
     * Template sub-requests, each of which wraps one search request reached through getRequest().
     */
    @SuppressWarnings("CanBeFinal")
	private List<ElasticsearchProxies.Proxy$SearchTemplateRequest> requests = new ArrayList<ElasticsearchProxies.Proxy$SearchTemplateRequest>();

    /**
     * Both types are mapped: SearchTemplateRequest for the list elements, and SearchRequest for
     * the value getRequest() returns on each of them.
     */
    @Override
    @MixinMethod(
            mappings = {
                    @Mapping(
                            oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$SearchRequest",
                            newName = "org/elasticsearch/action/search/SearchRequest"
                    ),
	                @Mapping(
			                oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$SearchTemplateRequest",
			                newName = "org/elasticsearch/script/mustache/SearchTemplateRequest"
	                )
            }
    )
    public String $fr$description() {
        List<String> indices = new ArrayList<String>();
        for (ElasticsearchProxies.Proxy$SearchTemplateRequest request : requests) {
	        // A wrapped request that is null or lacks the ElasticRequest mixin fails the
	        // instanceof check and adds nothing. So templates over logs and over an unmixed
	        // request give "[logs]".
	        ElasticsearchProxies.Proxy$SearchRequest searchRequest = request.getRequest();
	        if(searchRequest instanceof ElasticRequest){
		        indices.add(((ElasticRequest)searchRequest).$fr$description());
	        }
        }
        // With no qualifying sub-requests the result is "[]" rather than null.
        return Arrays.toString(indices.toArray());
    }
}
