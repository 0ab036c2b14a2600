/*
 * Turns a KafkaConsumer.poll call into a synthetic tracing transaction that the returned records
 * point to as their parent. The advice's start notes the time before the poll runs. After poll
 * returns, finish opens the transaction lazily at the first record that carries the mixin, so a
 * poll with no such records leaves nothing behind. Record wrapping is switched off while the
 * records are read and restored in finally. describe then reads consumer fields reflectively, and
 * the transaction is closed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.clients;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.ConsumerCoordinator;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.HashSet;
import java.util.Set;

/**
 * The poll step of the consumer flow. When the messaging type asks for a receive span (link or none, see
 * KafkaMixinUtils.RECEIVE_SPAN_ENABLED), a KafkaConsumer.poll that returns records becomes a Kafka ConsumerPoll
 * transaction over the time of the poll, and every record takes it and its trace context as the parent transaction
 * and parent trace context that the record's Consumer transaction reads (FRConsumerRecordIterator, or
 * KafkaPartitionGroupPointCut under Kafka Streams, after RecordDeserializerPointCut has moved them).
 */
public class KafkaConsumerPollPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // KAFKA_MIXIN_ENABLED is fixed when KafkaBundleActivator is initialised, so setting
        // fr.mixin.kafka later has no effect.
        return MixinUtils.MIXIN_ENABLED && KafkaBundleActivator.KAFKA_MIXIN_ENABLED && "org/apache/kafka/clients/consumer/KafkaConsumer".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        // Matches every public poll overload whose return type is ConsumerRecords, whatever its
        // parameters, so poll(long) and poll(Duration) are both covered.
        return Modifier.isPublic(access) && name.equals("poll") && desc.endsWith(")Lorg/apache/kafka/clients/consumer/ConsumerRecords;");
    }

    @Override
    public IAdvice getAdvice(Object[] invocationArguments) {
        return new AbstractAdvice(invocationArguments) {
            // Each woven call gets its own advice instance, so concurrent polls never share this
            // start time.
            private long start;

            @Override
            public void start(Object[] args) {
                // Taken before the poll body runs, so the transaction also covers time spent
                // blocked waiting for records.
                start = System.currentTimeMillis();
            }

            @Override
            public void finish(Object[] args) {
                Object records = PointCutUtil.getReturnedValue(args);
                // Anything that is not Iterable, null included, is ignored.
                if (!KafkaMixinUtils.RECEIVE_SPAN_ENABLED || !(records instanceof Iterable)) {
                    return;
                }
                // Reading the records here must not open their Consumer transactions.
                boolean wrapping = KafkaMixinUtils.setEnabled(false);
                try {
                    // Stays null until the first mixin record, so a poll that returns zero records
                    // opens no transaction.
                    ITransaction poll = null;
                    Object context = null;
                    // A set, so a topic shared by many records is recorded only once.
                    Set<String> topics = new HashSet<String>();
                    for (Object record : (Iterable<?>) records) {
                        if (!(record instanceof ConsumerRecord.IConsumerRecord)) {
                            continue;
                        }
                        if (poll == null) {
                            // The end time is read at the first record, just after poll returned,
                            // which makes the span cover start to return.
                            poll = Management.getTransactionFactory().createSyntheticTracingTransaction("Kafka", "ConsumerPoll", true, start,
                                    System.currentTimeMillis());
                            ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
                            // Without a trace API the records still get the poll as their parent
                            // transaction, but a null trace context.
                            if (tracesAPIWrapper != null) {
                                tracesAPIWrapper.startSpan(poll, null, true, "CONSUMER");
                                // Read after startSpan, so the records get the context that is
                                // current once the poll's span has started.
                                context = tracesAPIWrapper.getCurrentContext();
                            }
                        }
                        ConsumerRecord.IConsumerRecord<?, ?> consumerRecord = (ConsumerRecord.IConsumerRecord<?, ?>) record;
                        topics.add(consumerRecord.topic());
                        // Every record of this poll gets the same transaction and the same context
                        // object.
                        consumerRecord.$fr$setParentTransaction(poll);
                        consumerRecord.$fr$setParentTraceContext(context);
                    }
                    if (poll != null) {
                        // getTarget gives the KafkaConsumer that poll was called on.
                        describe(poll, PointCutUtil.getTarget(args), topics);
                        poll.close();
                    }
                } catch (Throwable t) {
                    // Any failure, including one from reflection or the trace API, is only
                    // debug-logged and never propagates out of finish.
                    PointCutUtil.debugLogException("Error tracing a Kafka poll.", t);
                } finally {
                    // Restores the previous value rather than forcing true, so a state that was
                    // already disabled stays disabled.
                    KafkaMixinUtils.setEnabled(wrapping);
                }
            }
        };
    }

    /**
     * The topics, client id, group and coordinator that KafkaSemanticAttributes reads, from the consumer or, from
     * kafka-clients 3.7 on, from the consumer it delegates to.
     */
    private static void describe(ITransaction poll, Object consumer, Set<String> topics) {
        // The topic set collected during the loop.
        poll.setInternalProperty("__txn_pivot_second", topics);
        // A null coordinator, whether the field is absent or unset, means the consumer's delegate
        // field is read instead.
        Object delegate = field(consumer, "coordinator") == null ? field(consumer, "delegate") : consumer;
        // If delegate is null, field swallows the resulting exception and clientid is set to null.
        poll.setInternalProperty("clientid", field(delegate, "clientId"));
        Object coordinator = field(delegate, "coordinator");
        if (coordinator instanceof ConsumerCoordinator.IConsumerCoordinator) {
            poll.setProperty("groupdid", ((ConsumerCoordinator.IConsumerCoordinator) coordinator).$fr$getGroupId());
            poll.setInternalProperty("__txn_data_source", ((ConsumerCoordinator.IConsumerCoordinator) coordinator).$fr$getCoordinatorNode());
        }
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not at its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable t) {
            // A missing field, a null target or a refused setAccessible all give null.
            return null;
        }
    }
}
