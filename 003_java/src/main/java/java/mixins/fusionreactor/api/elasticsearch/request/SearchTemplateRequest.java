/*
 * Describes a search-template request by delegating to the description of the search request it
 * wraps.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;

// org/elasticsearch/script/mustache/SearchTemplateRequest
@ClassMatcher(
	interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
	value = "org/elasticsearch/script/mustache/SearchTemplateRequest"
)
class SearchTemplateRequest implements ElasticRequest {

	/**
	 * The mapping binds the type to SearchRequest, so the value getRequest() returns is checked as
	 * the real request type.
	 */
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
        ElasticsearchProxies.Proxy$SearchRequest request = getRequest();
        // When the wrapped request is null or lacks the ElasticRequest mixin, the instanceof check
        // fails and the fixed text Unknown is returned, so this path yields no null.
        if(request instanceof ElasticRequest){
            return ((ElasticRequest) request).$fr$description();
        }
        return "Unknown";
    }

    //javacompiler think this is not used
	@SuppressWarnings("ConstantConditions")
	private ElasticsearchProxies.Proxy$SearchRequest getRequest() {
		return null;
	}
}
