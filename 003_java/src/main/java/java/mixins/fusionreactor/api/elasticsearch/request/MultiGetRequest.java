/*
 * Describes a multi-get request as the bracketed list of its items' index names, in item order.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// org/elasticsearch/action/get/MultiGetRequest

@ClassMatcher(
	interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
		value = "org/elasticsearch/action/get/MultiGetRequest"
)
class MultiGetRequest implements ElasticRequest {
	// javacompiler think this is not used
	@SuppressWarnings("CanBeFinal")
	// org/elasticsearch/action/get/MultiGetRequest$Item
	List<ElasticsearchProxies.Proxy$Item> items = null;

	/**
	 * The mapping makes the Item type refer to MultiGetRequest$Item, so item.index() calls the
	 * real item's index accessor.
	 */
	@Override
	@MixinMethod(
			mappings = {
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Item",
							newName = "org/elasticsearch/action/get/MultiGetRequest$Item"
					)
			}
	)
	public String $fr$description() {
		// Each item adds one entry, duplicates included, so items on logs, logs and users give
		// "[logs, logs, users]"; no items give "[]".
		List<String> indices = new ArrayList<String>();
		for (ElasticsearchProxies.Proxy$Item item : items) {
			indices.add(item.index());
		}
		return Arrays.toString(indices.toArray());
	}
}
