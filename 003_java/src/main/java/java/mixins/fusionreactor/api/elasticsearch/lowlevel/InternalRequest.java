/*
 * Records the host of each node that a low-level Elasticsearch REST request is sent to on the
 * caller's transaction. createContextForNextAttempt reaches the enclosing client through
 * $fr$getClient and reads the transaction that RestClient.$fr$setTransaction stored for the
 * current thread. It sets the node's host string as the internal property __txn_data_source. It
 * then passes node and authCache unchanged to $fr$createContextForNextAttempt and returns that
 * result.
 */
package java.mixins.fusionreactor.api.elasticsearch.lowlevel;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.elasticsearch.ElasticsearchProxies;

// org/elasticsearch/client/RestClient$InternalRequest
@ClassMatcher(
	interfaceType = InternalRequest.IFRInternalRequest.class, // forces this class to implement the interface even though it is never referenced
	systemKey = "fr.mixin.elasticsearch",
	value = "org/elasticsearch/client/RestClient$InternalRequest"
)
class InternalRequest {

	@SuppressWarnings("ConstantConditions")
	public interface IFRInternalRequest {}

	/**
	 * The getter names this$0, the field a Java inner class keeps for its enclosing instance, so
	 * its result is the RestClient that owns this request.
	 */
	@SuppressWarnings("ConstantConditions")
	@DynamicFieldGetter("this$0")
	public Object $fr$getClient(){
		return null;
	}

	@SuppressWarnings("unused")
	@MethodReplacer(mappings = {
			@Mapping(
					oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$RequestContext",
					newName = "org/elasticsearch/client/RestClient$RequestContext"
			),
			@Mapping(
					oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$Node",
					newName = "org/elasticsearch/client/Node"
			),
			@Mapping(
					oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$AuthCache",
					newName = "org/apache/http/client/AuthCache"
			),
			@Mapping(
					oldName = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$HttpHost",
					newName = "org/apache/http/HttpHost"
			)
	})
	ElasticsearchProxies.Proxy$RequestContext createContextForNextAttempt(ElasticsearchProxies.Proxy$Node node, ElasticsearchProxies.Proxy$AuthCache authCache){

		// One catch of Throwable covers the whole lookup, so any exception from reading the
		// client, the transaction or the host skips the recording and the attempt still goes
		// ahead.
		try {
			Object client = $fr$getClient();
			// The instanceof check also filters out a null client.
			if (client instanceof RestClient.IFRRestClient) {
				RestClient.IFRRestClient restClient = (RestClient.IFRRestClient) client;
				ITransaction txn = restClient.$fr$getTransaction();
				// Null means no transaction was set for this client on the current thread, so
				// nothing is recorded.
				if(txn != null) {
					ElasticsearchProxies.Proxy$HttpHost host = node.getHost();
					//ip addr or domain name
					txn.setInternalProperty("__txn_data_source", host.toHostString());
				}
			}
		} catch (Throwable ignored){
			//lets not totally fall over tho somebody modifies the RestClient class
		}
		return $fr$createContextForNextAttempt(node, authCache);
	}

	// org/elasticsearch/client/RestClient$RequestContext
	ElasticsearchProxies.Proxy$RequestContext $fr$createContextForNextAttempt(
			// org/elasticsearch/client/Node
			ElasticsearchProxies.Proxy$Node node,
			// org/apache/http/client/AuthCache
			ElasticsearchProxies.Proxy$AuthCache authCache
	){
		return null;
	}
}
