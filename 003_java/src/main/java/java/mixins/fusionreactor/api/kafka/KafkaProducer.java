/*
 * Replaces KafkaProducer.send so that, when the produce format and the trace injector both allow
 * it, the current trace context is injected into the outgoing record before the record is handed
 * to $fr$send. If the record's headers report themselves read-only, or checking them fails, a new
 * ProducerRecord with the same topic, partition, timestamp, key, value and headers takes the
 * injection and is sent instead. The class also exposes the client id, and it combines producer
 * metadata with a send future's topic partition to look up a host address.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;
import java.util.concurrent.Future;

import org.apache.kafka.common.record.RecordBatch;

@ClassMatcher(value="org/apache/kafka/clients/producer/KafkaProducer",
				interfaceType=KafkaProducer.IKafkaProducer.class,
				systemKey = "fr.mixin.kafka")
public class KafkaProducer<K,V> {
	
	public static interface IKafkaProducer {
		public String $fr$getHostAddress(KafkaFuture.IKafkaFuture kafkaFuture);
		public String $fr$getClientId();
	}
	
	/**
	 * Read untyped so that the instanceof check in $fr$getHostAddress decides whether the metadata
	 * supports host lookup.
	 */
	@DynamicFieldGetter("metadata")
	private Object $fr$getMetadata() { return null; }

	@FieldGetter("clientId")
	String $fr$getClientId() { return null;	}
	
	public class Proxy$4 {}
	public class Proxy$3 {}
	public class Proxy$2<K,V> {
		public String topic() {return null;}
		public Integer partition() {return null;}
		public Long timestamp() {return null;}
		public Object key() {return null;}
	}
	public class Proxy$1 {}
	
	public class Proxy$ApiVersions {
		public byte maxUsableProduceMagic() { return 0; }
	}
	
	@FieldGetter(value="apiVersions", fieldType="org/apache/kafka/clients/ApiVersions")
	public Object $fr$apiVersions() { return null;}
	
	@MixinMethod(mappings= {
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$ApiVersions",
					newName = "org/apache/kafka/clients/ApiVersions")
			})
	private boolean $fr$isKafkaPropagatable() {
		// Propagation needs two things. First, the usable produce magic must be at least
		// RecordBatch.MAGIC_VALUE_V2, the record format that carries headers; apiVersions is cast
		// to the mapped ApiVersions type to ask for it. Second, messaging propagation must be
		// turned on in the trace injector.
		return ((Proxy$ApiVersions)$fr$apiVersions()).maxUsableProduceMagic() >= RecordBatch.MAGIC_VALUE_V2 &&
				Management.getTraceInjector().messagingPropagationEnabled();
	}


	
	@MixinMethod
	public String $fr$getHostAddress(KafkaFuture.IKafkaFuture kafkaFuture) {
		// Returns null when the metadata lacks the IKafkaMeta accessors. Otherwise the future's
		// topic partition, which may be null, is passed to the metadata for the lookup.
		Object metadata = $fr$getMetadata();
		if (metadata instanceof KafkaMetadata.IKafkaMeta) {
			 KafkaMetadata.IKafkaMeta meta = (KafkaMetadata.IKafkaMeta)metadata;
			 Object topicPartition = kafkaFuture.$fr$getTopicPartition();
			 return meta.$fr$getHostAddress(topicPartition);
		}
		return null;
	}
	
	@MixinMethod
	private boolean $fr$readOnlyHeaders(Object obj) {
		// Only headers that implement IFRRecordHeaders can report read-only, so any other object,
		// null included, counts as writable.
		if (obj instanceof RecordHeaders.IFRRecordHeaders) {
			RecordHeaders.IFRRecordHeaders headers = (RecordHeaders.IFRRecordHeaders)obj;
			return headers.$fr$isReadOnly();
		}
		
		return false;
	}
	
	@MethodReplacer(mappings= {
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$1",
					 newName = "org/apache/kafka/clients/producer/RecordMetadata"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord",
					newName = "org/apache/kafka/clients/producer/ProducerRecord"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$3",
					newName = "org/apache/kafka/clients/producer/Callback"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$4",
					 newName = "org/apache/kafka/common/header/Headers"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$1",
					newName = "org/apache/kafka/common/header/Headers"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$2",
					newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$3",
					newName = "org/apache/kafka/common/header/Header")
	})
	public Future<Proxy$1> send(ProducerRecord<K, V> record, Proxy$3 callback) {
		// A null record goes straight through, so the send's own null handling applies unchanged.
		if (record == null) {
			return $fr$send(record,callback);
		}
		
		Object recordCopy = null;
		
		try {
			if ($fr$isKafkaPropagatable()) {
				try {
					// Read-only headers cannot take the injected context, so a new record built
					// from the same fields receives it instead, and the caller's record object is
					// not the one injected.
					if ($fr$readOnlyHeaders(record.headers())) {
						recordCopy = new org.apache.kafka.clients.producer.ProducerRecord(record.topic(),
								   record.partition(),
									record.timestamp(),
									record.key(),
									record.value(),
									record.headers());
					}
				} catch (Throwable t) {
					// Fall back to a fresh record when the header check fails
					MixinUtils.debugLogError("Error involving Kafka ProducerRecord headers.", t);
					recordCopy = new org.apache.kafka.clients.producer.ProducerRecord(record.topic(),
											   record.partition(),
												record.timestamp(),
												record.key(),
												record.value(),
												record.headers());
				}
				// Injection targets the new record when one was made, and the caller's record
				// otherwise.
				Management.getTraceInjector().injectCurrentContext(recordCopy != null ? recordCopy :record);
			}
		} catch (Throwable t) {
			// A failure anywhere in the propagation step is logged at debug level and the send
			// still goes ahead, without the context if injection did not finish.
			MixinUtils.debugLogError("Error involving Kafka ProducerRecord propagation.", t);
		}
		
		// The same choice of new record over the original is made again, so the record that
		// received the context is the one sent.
		return $fr$send(recordCopy != null ? (ProducerRecord) recordCopy : record, callback);
	}

	/**
	 * The replacing send reaches the send path through this method, passing it the chosen record
	 * and callback and returning its future unchanged.
	 */
	public Future<Proxy$1> $fr$send(ProducerRecord<K, V> record, Proxy$3 callback) {return null;}
}
