/*
 * After RecordDeserializer's non-public deserialize builds a new ConsumerRecord, moves the parent
 * trace context and parent poll transaction from the incoming record to the returned one. Those
 * fields are then null on the original, so only the returned record holds them. The PartitionGroup
 * advice later reads these fields from the record inside the StampedRecord. Without this step, a
 * record rebuilt by deserialize would reach it with no parent link.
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
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;

public class RecordDeserializerPointCut extends AbstractPointCut {
	@Override
	public boolean classMatches( String className, ClassReader cr, Class<?> beingRedefined, ClassLoader classLoader ) {
		return MixinUtils.MIXIN_ENABLED && KafkaBundleActivator.KAFKA_MIXIN_ENABLED && className.equals( "org/apache/kafka/streams/processor/internals/RecordDeserializer" );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader cr, final Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
		// Matches on the return type only: the descriptor must end with ConsumerRecord.
		return !Modifier.isPublic( access )
				&& name.equals( "deserialize" ) && desc.endsWith( "Lorg/apache/kafka/clients/consumer/ConsumerRecord;" );
	}

	@Override
	public IAdvice getAdvice( Object[] invocationArguments ) {

		return new AbstractAdvice( invocationArguments ) {
			@Override
			public void finish( final Object[] invocationArguments ) {
				try {
					final Object record = PointCutUtil.getReturnedValue( invocationArguments );
					// Both records must carry the mixin. A null return, or a plain record, leaves
					// the original untouched.
					if ( !( record instanceof ConsumerRecord.IConsumerRecord ) ) return;

					// Position 1 is the incoming record passed to deserialize.
					Object originalRecord = PointCutUtil.getMethodArgument( invocationArguments, 1 );
					if ( originalRecord instanceof ConsumerRecord.IConsumerRecord ) {
						ConsumerRecord.IConsumerRecord<?, ?> originalRecordMixin = (ConsumerRecord.IConsumerRecord<?, ?>) originalRecord;
						ConsumerRecord.IConsumerRecord<?, ?> returnedRecord = (ConsumerRecord.IConsumerRecord<?, ?>) record;
						returnedRecord.$fr$setParentTraceContext( originalRecordMixin.$fr$getParentTraceContext() );
						// Nulled right after the copy, so the transaction and context are held by
						// one record at a time.
						originalRecordMixin.$fr$setParentTraceContext( null );
						returnedRecord.$fr$setParentTransaction( originalRecordMixin.$fr$getParentTransaction() );
						originalRecordMixin.$fr$setParentTransaction( null );
						// Headers are copied from the original only when the returned record has
						// none, so headers it already tracks are not overwritten.
						if ( !returnedRecord.$fr$hasHeaders() ) {
							originalRecordMixin.$fr$copyHeaders( returnedRecord );
						}
					}

				} catch ( Throwable ignored ) {
				}
			}
		};
	}
}
