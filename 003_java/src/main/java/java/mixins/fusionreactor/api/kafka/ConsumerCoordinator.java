/*
 * Adds to Kafka's AbstractCoordinator, the class named by the matcher, the two
 * IConsumerCoordinator accessors. One reads the consumer group id from the groupId field. The
 * other formats the coordinator node as host:port, and its Mapping pairs the nested Proxy$Node
 * type with Kafka's Node, whose host and port calls supply the text.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.annotations.MixinPriority;

@ClassMatcher(value="org/apache/kafka/clients/consumer/internals/AbstractCoordinator",
				interfaceType=ConsumerCoordinator.IConsumerCoordinator.class,
				systemKey = "fr.mixin.kafka")
@MixinPriority
public abstract class ConsumerCoordinator {	
	
	public static interface IConsumerCoordinator{
		public String $fr$getGroupId();
		public String $fr$getCoordinatorNode();
	}
	
	
	private static class Proxy$Node {
		String host() {return null;}
		int port() {return -1;}
	}
	
	
	@FieldGetter("groupId")
	abstract String $fr$getGroupId();

	
	Proxy$Node coordinator;
	
	@MixinMethod(mappings= {
			@Mapping(oldName="java/mixins/fusionreactor/api/kafka/ConsumerCoordinator$Proxy$Node",
					 newName="org/apache/kafka/common/Node")
			})
	String $fr$getCoordinatorNode() {
		try {
			Proxy$Node node = coordinator;
			if (node == null) return null;
			// For a node with host broker1 and port 9092 this yields broker1:9092. A null
			// coordinator field, or any throwable on the way, gives null instead.
			return node.host() + ":" + node.port();
		} catch (Throwable t) {}
		return null;
	}
	
}
