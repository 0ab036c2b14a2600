/*
 * Around StreamThread.runLoop, turns the Kafka mixin tracing off through
 * KafkaMixinUtils.setEnabled(false), and restores the earlier setting when the loop returns. The
 * value returned by the first call is held in previousValue until finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.streams;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;

public class KafkaStreamThreadPointCut extends AbstractPointCut {
	@Override
	public boolean classMatches( String className, ClassReader cr, Class<?> beingRedefined, ClassLoader classLoader ) {
		return MixinUtils.MIXIN_ENABLED && KafkaBundleActivator.KAFKA_MIXIN_ENABLED && className.equals( "org/apache/kafka/streams/processor/internals/StreamThread" );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader cr, final Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
		// Matches by name only, so every runLoop method matches whatever its access or descriptor.
		return name.equals( "runLoop" );
	}

	@Override
	public AbstractAdvice getAdvice( Object[] invocationArguments ) {

		return new AbstractAdvice( invocationArguments ) {
			// Restoring the saved value rather than forcing true leaves any setting that was in
			// force before the loop unchanged.
			private boolean previousValue;

			@Override
			public void start( final Object[] invocationArguments ) {
				try {
					previousValue = KafkaMixinUtils.setEnabled( false );
				} catch ( Throwable ignored ) {
				}
			}

			@Override
			public void finish( final Object[] invocationArguments ) {
				try {
					KafkaMixinUtils.setEnabled( previousValue );
				} catch ( Throwable ignored ) {
				}
			}
		};
	}

}
