/*
 * Adds to Kafka's FutureRecordMetadata two accessors that read the topic partition of the result
 * field. The Mapping pairs name ProduceRequestResult and TopicPartition for the nested Proxy
 * types. Both accessors catch any throwable and fall back to a marker value instead of throwing.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value="org/apache/kafka/clients/producer/internals/FutureRecordMetadata",
				interfaceType=KafkaFuture.IKafkaFuture.class,
				systemKey = "fr.mixin.kafka")
public class KafkaFuture {

	public static interface IKafkaFuture {
		public int $fr$getPartition();
		public Object $fr$getTopicPartition();
	}
	
	public class Proxy$2 {
		public int partition() { return 0; }
	}
	public class Proxy$1 {
		Proxy$2 topicPartition() {return null;}
	}
	
	private Proxy$1 result;
	
	
	@MixinMethod(mappings= {
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$1",
					 newName = "org/apache/kafka/clients/producer/internals/ProduceRequestResult"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$2",
					 newName = "org/apache/kafka/common/TopicPartition")})
	public int $fr$getPartition() {
		try {
			// A null result or a null topic partition ends in the catch, so -1 reports an unknown
			// partition, while partition 3 comes back as 3.
			Proxy$2 topicPartition = result.topicPartition();
			return topicPartition.partition();
		} catch (Throwable t) {}
		return -1;
	}
	
	@MixinMethod(mappings= {
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$1",
					 newName = "org/apache/kafka/clients/producer/internals/ProduceRequestResult"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$2",
					 newName = "org/apache/kafka/common/TopicPartition")})
	public Object $fr$getTopicPartition() {
		try {
			// Returns the TopicPartition untyped. KafkaProducer.$fr$getHostAddress passes it to
			// the metadata lookup.
			return result.topicPartition();
		} catch (Throwable t) {}
		return null;
	}

}
