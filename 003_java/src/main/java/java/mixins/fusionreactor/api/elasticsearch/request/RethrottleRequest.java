/*
 * Describes both matched rethrottle request classes, the client one and the reindex one, by the
 * task id they target.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;

@ClassMatcher(
		value = {
				"org/elasticsearch/client/RethrottleRequest",
				"org/elasticsearch/index/reindex/RethrottleRequest"
		},
		interfaceType = ElasticRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch")
class RethrottleRequest implements ElasticRequest {

	// The mapping binds the task id type to org/elasticsearch/tasks/TaskId, so toString() gives
	// the real task id's text.
	@Override
    @MixinMethod(
            mappings = {
                    @Mapping(
                            oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$TaskId",
                            newName = "org/elasticsearch/tasks/TaskId"
                    )
            }
    )
	public String $fr$description() {
		// A task id whose toString() is abc gives "TaskId: abc".
		return "TaskId: " + getTaskId().toString();
	}
    public ElasticsearchProxies.Proxy$TaskId getTaskId() { return null;}
}
