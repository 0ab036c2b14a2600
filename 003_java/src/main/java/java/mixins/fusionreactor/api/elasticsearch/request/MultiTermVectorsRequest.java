/*
 * Describes a multi-term-vectors request as the bracketed list of its sub-requests' descriptions.
 * For a TermVectorsRequest that carries the mixin in this package, that description is its index.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ClassMatcher(
		interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch",
		value = "org/elasticsearch/client/core/MultiTermVectorsRequest"
)
class MultiTermVectorsRequest implements ElasticRequest {

	@SuppressWarnings("CanBeFinal")
	private List<ElasticsearchProxies.Proxy$TermVectorsRequest> requests = null;

	/**
	 * The mapping binds the element type to org/elasticsearch/client/core/TermVectorsRequest, so
	 * the instanceof check below tests the real sub-request objects.
	 */
	@Override
    @MixinMethod(
            mappings = {
                    @Mapping(
                            oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$TermVectorsRequest",
                            newName = "org/elasticsearch/client/core/TermVectorsRequest"
                    )
            }
    )
    public String $fr$description() {
        List<String> indices = new ArrayList<String>();
        for (ElasticsearchProxies.Proxy$TermVectorsRequest request : requests) {
	        // Entries without the ElasticRequest mixin are skipped. So sub-requests on idx1 and
	        // idx2 give "[idx1, idx2]", and an empty list gives "[]".
	        if(request instanceof ElasticRequest) {
		        indices.add(((ElasticRequest) request).$fr$description());
	        }
        }
        return Arrays.toString(indices.toArray());
    }
}
