/*
 * Brackets each public StreamTask.process call. On start it puts a fresh StateHolder into
 * StateHolder.HOLDER, so the PartitionGroup advice has somewhere to store the consumer transaction
 * it builds. On exit it removes the holder and closes whatever transaction was stored. The error
 * path first records the thrown exception. The advice field holder carries the same instance from
 * start to finish or error.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.streams;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITransaction;

public class KafkaStreamTaskPointCut extends AbstractPointCut {
	@Override
	public boolean classMatches( String className, ClassReader cr, Class<?> beingRedefined, ClassLoader classLoader ) {
		return MixinUtils.MIXIN_ENABLED && KafkaBundleActivator.KAFKA_MIXIN_ENABLED && className.equals( "org/apache/kafka/streams/processor/internals/StreamTask" );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader cr, final Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
		// Any public process overload matches, whatever its descriptor.
		return name.equals( "process" ) && Modifier.isPublic( access );
	}

	@Override
	public IAdvice getAdvice( Object[] invocationArguments ) {
		return new AbstractAdvice( invocationArguments ) {
			// Set in start and read in finish or error. This is what links the exit handlers to
			// the transaction created during the call.
			private StateHolder holder;

			@Override
			public void start( final Object[] invocationArguments ) {
				try {
					holder = new StateHolder();
					StateHolder.HOLDER.set( holder );
				} catch ( Throwable ignored ) {
				}
			}

			@Override
			public void finish( final Object[] invocationArguments ) {
				try {
					// Cleared before closing, so the slot is emptied even if close throws.
					StateHolder.HOLDER.remove();
					ITransaction transaction = holder.getTransaction();
					if ( transaction != null ) {
						transaction.close();
					}
				} catch ( Throwable ignored ) {
				}
			}

			@Override
			public void error( final Object[] invocationArguments ) {
				try {
					StateHolder.HOLDER.remove();
					ITransaction transaction = holder.getTransaction();
					if ( transaction != null ) {
						// The throwable at index 9 is attached only when index 8 holds the ATHROW
						// opcode, meaning the method exited by a throw.
						if ( invocationArguments != null && (Integer) invocationArguments[8] == Opcodes.ATHROW ) {
							transaction.setTrappedThrowable( (Throwable) invocationArguments[9] );
						}

						transaction.close();
					}
				} catch ( Throwable ignored ) {
				}
			}
		};
	}

}
