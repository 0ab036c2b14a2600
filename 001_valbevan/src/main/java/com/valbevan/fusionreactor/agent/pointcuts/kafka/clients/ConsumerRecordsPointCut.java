/*
 * Instruments Kafka's ConsumerRecords so that the iterator, iterable and list it returns are
 * replaced with tracing wrappers. The matches helpers select public iterator() and the two records
 * overloads by descriptor, and create the cache each kind needs. getAdapter routes each method's
 * return value to wrapIterator, wrapIterable or wrapList, passing an Object whose class loader is
 * used. Each wrap method loads its wrapper class through a TracingClassesClassLoader built from
 * that loader, caches the wrapper's static wrap Method per loader, and invokes it. Any failure is
 * logged and the unwrapped value is returned.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.clients;

import com.valbevan.fusionreactor.agent.advice.adapter.ReturnValueReplacerAdapter;
import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConsumerRecordsPointCut extends AbstractPointCut {

    /**
     * These caches map an application ClassLoader to its wrapper's wrap Method. Each stays null
     * until the matching helper first sees its method.
     */
    private static AccessExpirationMap<ClassLoader, Method> iteratorWrappers;
    private static AccessExpirationMap<ClassLoader, Method> iterableWrappers;
    private static AccessExpirationMap<ClassLoader, Method> listWrappers;
    /**
     * There is one lock per cache, and only the write lock is used, taken when a cache lookup
     * misses.
     */
    private static final ReentrantReadWriteLock iteratorLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock iterableLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();

    @Override
    public boolean isActive() {
        // Active only on Java 8 or later.
        return JavaUtils.isAtLeastJava8();
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/apache/kafka/clients/consumer/ConsumerRecords".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature,
                           String[] exceptions) {
        // Only public methods are considered, and each helper creates its cache as a side effect
        // of a successful match.
        return Modifier.isPublic(access) && (matchesIterable(name, desc) || matchesList(name, desc) || matchesIterator(name, desc));
    }

    @Override
    public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access, final String name,
                             final String desc) {
        // Routing follows the matches helpers: iterator goes to wrapIterator, records with a
        // leading String parameter goes to wrapIterable, and anything else, meaning
        // records(TopicPartition), goes to wrapList.
        if (name.equals("iterator")) {
            return new ReturnValueReplacerAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, "wrapIterator",
                    "(Ljava/util/Iterator;Ljava/lang/Object;)Ljava/lang/Object;") {
            };
        }
        else if (desc.startsWith("(Ljava/lang/String;")) {
            return new ReturnValueReplacerAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, "wrapIterable",
                    "(Ljava/lang/Iterable;Ljava/lang/Object;)Ljava/lang/Object;") {
            };
        }
        else {
            return new ReturnValueReplacerAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, "wrapList",
                    "(Ljava/util/List;Ljava/lang/Object;)Ljava/lang/Object;") {
            };
        }
    }

    /**
     * The input is returned unchanged when wrapping is disabled, when the target is null, or when
     * the target's class has a null class loader.
     */
    public static Object wrapIterator(Iterator consumerRecordsIterator, Object consumerRecordsTarget) {
        try {
            if (!KafkaMixinUtils.wrappingEnabled() || consumerRecordsTarget == null) {
                return consumerRecordsIterator;
            }

            ClassLoader classLoader = consumerRecordsTarget.getClass().getClassLoader();
            if (classLoader == null) {
                return consumerRecordsIterator;
            }

            // The cache is read without a lock first. On a miss the write lock is taken and the
            // cache is read again, so two threads cannot both build a loader for the same
            // ClassLoader, and the second thread reuses the first one's Method.
            Method wrappingMethod = iteratorWrappers.get(classLoader);

            if (wrappingMethod == null) {
                try {
                    iteratorLock.writeLock().lock();
                    wrappingMethod = iteratorWrappers.get(classLoader);
                    if (wrappingMethod == null) {
                        // The wrapper class is loaded through a new TracingClassesClassLoader
                        // created from the application's loader and the listed class names, and
                        // only its static wrap(Iterator) method is kept.
                        wrappingMethod = new TracingClassesClassLoader(classLoader,
                                Arrays.asList("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterator"))
                                .loadClass("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterator")
                                .getDeclaredMethod("wrap", Iterator.class);
                        iteratorWrappers.put(classLoader, wrappingMethod);
                    }
                } finally {
                    iteratorLock.writeLock().unlock();
                }
            }

            if (wrappingMethod != null) {
                // wrap is static, so it is invoked with a null receiver.
                consumerRecordsIterator = (Iterator) wrappingMethod.invoke(null, consumerRecordsIterator);
            }
        } catch (Throwable t) {
            // Any failure, whether in loading, lookup or invoke, is logged and the iterator as it
            // stood before the failure is returned.
            PointCutUtil.logException("Error getting FRConsumerRecordIterator method.", t);
        }
        return consumerRecordsIterator;
    }

    /**
     * Same pattern as wrapIterator, used for the records overload that takes a String first
     * parameter.
     */
    public static Object wrapIterable(Iterable consumerRecordsIterable, Object consumerRecordsTarget) {
        try {
            if (!KafkaMixinUtils.wrappingEnabled() || consumerRecordsTarget == null) {
                return consumerRecordsIterable;
            }

            ClassLoader classLoader = consumerRecordsTarget.getClass().getClassLoader();

            if (classLoader == null) {
                return consumerRecordsIterable;
            }

            Method wrappingMethod = iterableWrappers.get(classLoader);

            if (wrappingMethod == null) {
                try {
                    iterableLock.writeLock().lock();
                    wrappingMethod = iterableWrappers.get(classLoader);
                    if (wrappingMethod == null) {
                        wrappingMethod = new TracingClassesClassLoader(classLoader,
                                Arrays.asList("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterable"))
                                .loadClass("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterable")
                                .getDeclaredMethod("wrap", Iterable.class);
                        iterableWrappers.put(classLoader, wrappingMethod);
                    }
                } finally {
                    iterableLock.writeLock().unlock();
                }
            }

            if (wrappingMethod != null) {
                consumerRecordsIterable = (Iterable) wrappingMethod.invoke(null, consumerRecordsIterable);
            }
        } catch (Throwable t) {
            PointCutUtil.logException("Error getting FRConsumerRecordIterable method.", t);
        }
        return consumerRecordsIterable;
    }

    /**
     * Same pattern again for the records(TopicPartition) overload that returns a List.
     */
    public static Object wrapList(List consumerRecordsList, Object consumerRecordsTarget) {
        try {
            if (!KafkaMixinUtils.wrappingEnabled() || consumerRecordsTarget == null) {
                return consumerRecordsList;
            }

            ClassLoader classLoader = consumerRecordsTarget.getClass().getClassLoader();
            if (classLoader == null) {
                return consumerRecordsList;
            }

            Method wrappingMethod = listWrappers.get(classLoader);

            if (wrappingMethod == null) {
                try {
                    listLock.writeLock().lock();
                    wrappingMethod = listWrappers.get(classLoader);
                    if (wrappingMethod == null) {
                        // This loader is given both the list and the iterable wrapper class names,
                        // whereas the other two wrappers name only their own class.
                        wrappingMethod = new TracingClassesClassLoader(classLoader,
                                Arrays.asList("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordList",
                                        "com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterable"))
                                .loadClass("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordList")
                                .getDeclaredMethod("wrap", List.class);
                        listWrappers.put(classLoader, wrappingMethod);
                    }
                } finally {
                    listLock.writeLock().unlock();
                }
            }

            if (wrappingMethod != null) {
                consumerRecordsList = (List) wrappingMethod.invoke(null, consumerRecordsList);
            }
        } catch (Throwable t) {
            PointCutUtil.logException("Error getting FRConsumerRecordList method.", t);
        }
        return consumerRecordsList;
    }

    /**
     * Matches, for example, records(Ljava/lang/String;)Ljava/lang/Iterable;. The cache is created
     * with a plain null check and no lock.
     */
    private static boolean matchesIterable(String name, String desc) {
        boolean matches = name.equals("records") && desc.startsWith("(Ljava/lang/String;") &&
                desc.endsWith("Ljava/lang/Iterable;");
        if (matches) {
            if (iterableWrappers == null) {
                iterableWrappers = AccessExpirationMap.create();
            }
        }
        return matches;
    }

    private static boolean matchesList(String name, String desc) {
        // Matches records overloads whose first parameter is TopicPartition and that return
        // java.util.List.
        boolean matches = name.equals("records") && desc.startsWith("(Lorg/apache/kafka/common/TopicPartition;") &&
                desc.endsWith("Ljava/util/List;");
        if (matches) {
            if (listWrappers == null) {
                listWrappers = AccessExpirationMap.create();
            }
        }
        return matches;
    }

    private static boolean matchesIterator(String name, String desc) {
        // The descriptor must be exactly ()Ljava/util/Iterator;, so only the no-argument iterator
        // matches.
        boolean matches = name.equals("iterator") && desc.equals("()Ljava/util/Iterator;");
        if (matches) {
            if (iteratorWrappers == null) {
                iteratorWrappers = AccessExpirationMap.create();
            }
        }
        return matches;
    }
}
