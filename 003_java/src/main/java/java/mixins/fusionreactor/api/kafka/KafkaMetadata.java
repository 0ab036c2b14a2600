/*
 * Adds $fr$getHostAddress, exposed through IKafkaMeta, to Kafka's ProducerMetadata and Metadata.
 * The Proxy$ classes and fetch() exist only so the method compiles. When it is copied, the
 * mappings turn Proxy$1, Proxy$2 and Proxy$3 into Cluster, Node and TopicPartition. The woven code
 * then calls fetch().leaderFor(partition).host() on the real cluster.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Gives the producer's metadata the host of the leader of a topic partition.
 */
@ClassMatcher(value = {"org/apache/kafka/clients/producer/internals/ProducerMetadata", "org/apache/kafka/clients/Metadata"},
				interfaceType = KafkaMetadata.IKafkaMeta.class,
				systemKey = "fr.mixin.kafka")
public class KafkaMetadata {

	public static interface IKafkaMeta {
		public String $fr$getHostAddress(Object topicPartition);
	}

	public class Proxy$1 {
		public Proxy$2 leaderFor(Proxy$3 topicPartition) { return null; }
	}
	public class Proxy$2 {
		public String host() { return null; }
	}
	public class Proxy$3 {}

	public Proxy$1 fetch() { return null; }

	@MixinMethod(mappings= {
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaMetadata$Proxy$1",
					 newName = "org/apache/kafka/common/Cluster"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaMetadata$Proxy$2",
					 newName = "org/apache/kafka/common/Node"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaMetadata$Proxy$3",
					 newName = "org/apache/kafka/common/TopicPartition")})
	public String $fr$getHostAddress(Object topicPartition) {
		// Null when the partition is unknown or has no leader.
		try {
			// After mapping, an argument that is not a TopicPartition throws ClassCastException,
			// which the catch below turns into null.
			Proxy$2 leader = fetch().leaderFor((Proxy$3) topicPartition);
			return leader == null ? null : leader.host();
		} catch (Throwable t) {}
		return null;
	}
}
