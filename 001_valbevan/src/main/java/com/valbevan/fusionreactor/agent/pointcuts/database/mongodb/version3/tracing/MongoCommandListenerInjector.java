/*
 * Adds a tracing command listener to MongoDB client settings while they are being built. It hooks
 * the public no-argument build methods of three settings builders. Before build runs, the advice
 * reaches the builder's commandListeners list by reflection and appends an FRMongoCommandListener,
 * loaded through a TracingClassesClassLoader layered on the builder's own loader. Constructors are
 * cached per class loader in a map that matches creates, so matching must happen before any advice
 * runs. A static status records whether the last injection was synchronous or async, and async
 * injection also sets the mixin propagation-disabled flag.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MongoCommandListenerInjector extends AbstractPointCut {
	
	private enum PointCutStatus {
		NOT_APPLIED,
		APPLIED_STANDARD,
		APPLIED_ASYNC
	}
	
	/**
	 * Written by every injection and read through isApplied and isAsync; the last builder
	 * processed decides the value.
	 */
	private static PointCutStatus POINTCUT_STATUS = PointCutStatus.NOT_APPLIED;
	
	/**
	 * Keyed by the builder's class loader so each loader gets its own listener class; created
	 * lazily in matches.
	 */
	private static AccessExpirationMap<ClassLoader, Constructor<?>> commandListenerConstructors;
	
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	@Override
	public boolean isActive() {
		// Requires Java 8 or later; the system property defaults to true, and any value other than
		// true, ignoring case, turns the listener off.
		return JavaUtils.isAtLeastJava8()
				&& Boolean.parseBoolean(System.getProperty("fr.observability.trace.mongodb.listener.enabled", "true"));
	}
	
	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
		return
			"com/mongodb/MongoClientOptions$Builder"		.equals(className)
			||
			"com/mongodb/MongoClientSettings$Builder"		.equals(className)
			||
			"com/mongodb/async/client/MongoClientSettings$Builder"
															.equals(className)
		;
	}
	
	@Override
	public boolean matches(ClassLoader cl, ClassReader cr, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Only a public build method taking no parameters qualifies, because the descriptor must
		// open with an empty argument list.
		boolean matches = "build".equals(name) && Modifier.isPublic(access) && desc.startsWith("()");
		
		if (matches && null == commandListenerConstructors) {
			commandListenerConstructors = AccessExpirationMap.create();
		}
		
		return matches;
	}

	@Override
	public AbstractAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void start(Object[] args) {
				try {
					Object mongoClientSettings = PointCutUtil.getTarget(args);

					// Runtime class names use dots, unlike the slash form compared in
					// classMatches.
					if (mongoClientSettings.getClass().getName().equals("com.mongodb.async.client.MongoClientSettings$Builder")) {
						// Attempt to access internal com.mongodb.MongoClientSettings$Builder reference
						Object wrappedBuilder = Reflection.getFieldValue("wrappedBuilder", mongoClientSettings);

						// When the async builder wraps a standard builder, the listener goes on
						// the wrapped one; otherwise it goes on the async builder itself, still
						// flagged async.
						if (null != wrappedBuilder) {
							addCommandListener(wrappedBuilder, true);
						}
						else {
							addCommandListener(mongoClientSettings, true);
						}
					}
					else {
						addCommandListener(mongoClientSettings, false);
					}
				}
				catch (Throwable t) {
					PointCutUtil.logException("Error adding FRMongoCommandListener.", t);
				}
			}

			private void addCommandListener(Object mongoClientSettings, boolean isAsync) throws Exception {
				ArrayList<Object> commandListeners = (ArrayList) Reflection.castGetField("commandListeners", mongoClientSettings);
				if (null == commandListeners) {
					return;
				}

				// A listener from a TracingClassesClassLoader is already present, for example when
				// build is called twice on one builder, so nothing is added again.
				for (Object listener : commandListeners) {
					if (listener.getClass().getClassLoader() instanceof TracingClassesClassLoader) {
						return;
					}
				}
				
				// The listener is loaded through the class loader of the settings builder itself
				ClassLoader classLoader = mongoClientSettings.getClass().getClassLoader();
				// A builder whose class reports a null loader, meaning the bootstrap loader, gets
				// no listener.
				if (null == classLoader) {
					return;
				}

				// The first lookup takes no lock. Only a miss takes the write lock and checks
				// again, so two threads racing on one loader create a single constructor.
				Constructor constructor = commandListenerConstructors.get(classLoader);
				if (constructor == null) {
					try {
						// writeLock is exclusive, readwriteLock design for multiple readers, single writer
						// write lock also protects map structure not only retrieved constructor
						lock.writeLock().lock();

						// additional check to be sure this thread is the one effectively populating the map
						constructor = commandListenerConstructors.get(classLoader);
						if (null == constructor) {
							// Both the listener and its nested writer class are named for the
							// loader; the chosen constructor takes one boolean, the async flag.
							constructor = new TracingClassesClassLoader(classLoader, Arrays.asList(
								"com.valbevan.fusionreactor.tracingclasses.mongodb.FRMongoCommandListener",
								"com.valbevan.fusionreactor.tracingclasses.mongodb.FRMongoCommandListener$StringBuilderWriter")
							)
								.loadClass("com.valbevan.fusionreactor.tracingclasses.mongodb.FRMongoCommandListener")
								.getConstructor(boolean.class);
							commandListenerConstructors.put(classLoader, constructor);
						}
					}
					finally {
						lock.writeLock().unlock();
					}
				}
				// Every call reaching this point appends exactly one listener to the builder's
				// list.
				commandListeners.add(constructor.newInstance(isAsync));
				
				POINTCUT_STATUS = isAsync ? PointCutStatus.APPLIED_ASYNC : PointCutStatus.APPLIED_STANDARD;

				if (isAsync) {
					// Set only for async clients and never reset in this class.
					MongoMixinUtils.mongoMixinPropagationDisabled = true;
				}
			}
		};
	}
	
	public static boolean isApplied() {
		return POINTCUT_STATUS != PointCutStatus.NOT_APPLIED;
	}

	public static boolean isAsync() {
		return POINTCUT_STATUS == PointCutStatus.APPLIED_ASYNC;
	}
}
