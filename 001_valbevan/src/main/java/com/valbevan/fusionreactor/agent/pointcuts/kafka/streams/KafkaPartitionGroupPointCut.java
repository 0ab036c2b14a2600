/*
 * After Kafka Streams' PartitionGroup hands out its next StampedRecord, builds a Kafka consumer
 * tracing transaction for that record and stores it in the StateHolder found in
 * StateHolder.HOLDER. KafkaStreamTaskPointCut puts that holder in place when StreamTask.process
 * starts and closes the stored transaction when process exits. If no holder is present, nothing is
 * recorded. When the record wraps a mixed-in ConsumerRecord, it also supplies the queue time,
 * serialized value size, tracked headers, parent trace context and parent poll transaction;
 * RecordDeserializerPointCut moves the last two onto that record.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.streams;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.mixins.fusionreactor.api.kafka.StampedRecord;
import java.util.List;
import java.util.Map;

public class KafkaPartitionGroupPointCut extends AbstractPointCut {
	@Override
	public boolean classMatches( String className, ClassReader cr, Class<?> beingRedefined, ClassLoader classLoader ) {
		// Both mixin switches must be on, because the advice depends on the StampedRecord and
		// ConsumerRecord mixin interfaces.
		return MixinUtils.MIXIN_ENABLED && KafkaBundleActivator.KAFKA_MIXIN_ENABLED && className.equals( "org/apache/kafka/streams/processor/internals/PartitionGroup" );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader cr, final Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
		// The descriptor check looks only at its end, so any parameter list matches as long as the
		// method returns a StampedRecord.
		return !Modifier.isPublic( access )
				&& name.equals( "nextRecord" ) && desc.endsWith( "Lorg/apache/kafka/streams/processor/internals/StampedRecord;" );
	}

	@Override
	public IAdvice getAdvice( Object[] invocationArguments ) {

		return new AbstractAdvice( invocationArguments ) {
			@Override
			public void finish( final Object[] invocationArguments ) {
				// Any Throwable is caught and ignored, so a tracing failure never reaches the
				// Kafka caller.
				try {
					final Object record = PointCutUtil.getReturnedValue( invocationArguments );
					// A null return, or a record without the StampedRecord mixin, also ends here.
					if ( !( record instanceof StampedRecord.IFRStampedRecord ) ) return;

					final StateHolder holder = StateHolder.HOLDER.get();
					if ( holder == null ) return;

					// -1 means "not measured". Queue time is clamped at 0 or more, so 0 is a real
					// reading.
					long queueTime = -1;
					int valueSize = -1;
					Object consumerRecord = ( (StampedRecord.IFRStampedRecord) record ).$fr$getValue();
					ITransaction parentPollTransaction = null;
					Map<String, List<String>> headerMap = null;
					// Without the ConsumerRecord mixin, the transaction still gets the topic,
					// partition, key and offset from createTransaction, but no timing, size,
					// headers or parent link.
					if ( consumerRecord instanceof ConsumerRecord.IConsumerRecord ) {
						ConsumerRecord.IConsumerRecord<?, ?> consumerRecordMixin = (ConsumerRecord.IConsumerRecord<?, ?>) consumerRecord;
						if ( consumerRecordMixin.$fr$hasTimeStampType() ) {
							// Example: a timestamp of 1000 read at 1250 gives 250 ms. A timestamp
							// ahead of the local clock is clamped to 0.
							queueTime = Math.max( 0, System.currentTimeMillis() - consumerRecordMixin.timestamp() );
						}

						Object parentContext = consumerRecordMixin.$fr$getParentTraceContext();
						if ( parentContext != null ) {
							// Both branches extract the messaging context. The upstream trace
							// context is extracted first only when one was attached.
							Management.getTraceInjector().extract( parentContext );
							Management.getTraceInjector().extractMessagingContext( consumerRecord );
						} else {
							Management.getTraceInjector().extractMessagingContext( consumerRecord );
						}

						// Kafka reports -1 for a null value, which also leaves value_size unset.
						valueSize = consumerRecordMixin.serializedValueSize();
						// Must be read before the setters below null it.
						parentPollTransaction = consumerRecordMixin.$fr$getParentTransaction();
						// detach the poll transaction and trace context from the record once consumed
						consumerRecordMixin.$fr$setParentTransaction( null );
						consumerRecordMixin.$fr$setParentTraceContext( null );
						headerMap = consumerRecordMixin.$fr$getTrackedHeaders();
					}

					// Created only after the parent fields are cleared, so the new transaction is
					// built from the StampedRecord alone.
					final ITransaction transaction = createTransaction( (StampedRecord.IFRStampedRecord) record );
					if ( parentPollTransaction != null ) {
						// link to the poll transaction and inherit its data source and client id
						parentPollTransaction.link( transaction );

						// Copies the data source and client id properties from the poll
						// transaction onto this one.
						transaction.setInternalProperty( "__txn_data_source", parentPollTransaction.getInternalProperty( "__txn_data_source" ) );
						transaction.setInternalProperty( "clientid", parentPollTransaction.getInternalProperty( "clientid" ) );
					}
					if ( queueTime != -1 ) transaction.setInternalProperty( "queue_time", queueTime );
					if ( valueSize != -1 ) transaction.setInternalProperty( "value_size", valueSize );
					if ( headerMap != null && !headerMap.isEmpty() ) {
						transaction.setProperty( "headers", headerMap );
					}
					// The holder takes ownership, and the StreamTask advice closes it. A second
					// record in the same process call would replace the one stored earlier.
					holder.set( transaction );
				} catch ( Throwable ignored ) {
				}
			}
		};
	}

	/**
	 * Example: topic "orders", partition 3, key "k1" gives the description "TopicPartition:
	 * orders-3, RecordKey: k1", the pivot "orders-3" and the secondary pivot "orders". A null key
	 * drops the RecordKey part.
	 */
	private static ITransaction createTransaction( final StampedRecord.IFRStampedRecord stampedRecord ) {
		final ITransaction transaction = Management.getTransactionFactory()
				.createTracingTransaction( "Kafka", "Consumer", true, true );

		final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
		// A span is started only when a traces API wrapper is available; otherwise only the
		// transaction is recorded.
		if ( tracesAPIWrapper != null ) {
			tracesAPIWrapper.startSpan( transaction, null, true, "CONSUMER" );
		}

		String topicPartition = stampedRecord.topic() + "-" + stampedRecord.partition();
		transaction.setDescription( "TopicPartition: " + topicPartition + ( stampedRecord.key() == null ? "" : ", RecordKey: " + stampedRecord.key() ) );
		transaction.setInternalProperty( "__txn_ds_type", "framework" );
		transaction.setInternalProperty( "__txn_pivot", topicPartition );
		// A null value marks a Kafka tombstone (a delete marker), so the flag is set only then.
		if ( stampedRecord.value() == null ) transaction.setInternalProperty( "tombstone", true );
		transaction.setInternalProperty( "key", stampedRecord.key() );
		transaction.setInternalProperty( "__txn_pivot_second", stampedRecord.topic() );
		transaction.setInternalProperty( "partition", stampedRecord.partition() );
		transaction.setInternalProperty( "offset", stampedRecord.offset() );
		transaction.setInternalProperty( "__txn_ds_type", "framework" );

		return transaction;
	}

}
