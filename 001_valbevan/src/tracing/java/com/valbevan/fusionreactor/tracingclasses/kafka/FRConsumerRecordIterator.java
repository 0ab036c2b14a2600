/*
 * Runs each Kafka record that the application takes through this iterator as its own tracing
 * transaction. wrap puts an instance around an iterator. next closes the previous record's
 * transaction, takes the next record and opens one for it, and hasNext closes the last one once
 * the delegate is empty. openTransaction reads and clears the context that the mixin left on the
 * record, builds the transaction and fills in its properties. The current field is the only state,
 * and nothing synchronizes it, so each instance serves one iterating thread.
 */
package com.valbevan.fusionreactor.tracingclasses.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.record.TimestampType;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps the iterator of a ConsumerRecords: each record that the application takes with {@link #next()} runs as a
 * Kafka Consumer transaction, current on the thread, until the next record is taken or the iteration ends. The
 * record's trace context is extracted first, so the span joins the producer's trace. Defined in the application's
 * loader by the agent's TracingClassesClassLoader; it uses only the JDK, the boot API and kafka-clients.
 */
public class FRConsumerRecordIterator<K, V> implements Iterator<ConsumerRecord<K, V>> {
    private final Iterator<ConsumerRecord<K, V>> delegate;
    /**
     * The transaction of the record last returned by next; it is null before the first record,
     * after the end, or when opening failed.
     */
    private ITransaction current;

    private FRConsumerRecordIterator(Iterator<ConsumerRecord<K, V>> delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Iterator wrap(Iterator iterator) {
        // A null iterator passes through, and an iterator that is already wrapped is not wrapped
        // again, which would open two transactions per record; when wrapping is off the original
        // comes back.
        if (iterator == null || iterator instanceof FRConsumerRecordIterator || !KafkaMixinUtils.wrappingEnabled()) {
            return iterator;
        }
        return new FRConsumerRecordIterator(iterator);
    }

    @Override
    public boolean hasNext() {
        boolean hasNext = delegate.hasNext();
        // A false result is the end of the iteration, so the last record's transaction ends here.
        if (!hasNext) {
            closeCurrent();
        }
        return hasNext;
    }

    @Override
    public ConsumerRecord<K, V> next() {
        // Closing first keeps at most one transaction from this iterator open, and the previous
        // record's work ends when the application asks for the next record; if delegate.next
        // throws, the old one is still closed and current stays null.
        closeCurrent();
        ConsumerRecord<K, V> record = delegate.next();
        current = openTransaction(record);
        return record;
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    private void closeCurrent() {
        ITransaction txn = current;
        // Cleared before close, so a close that throws cannot leave a stale transaction to be
        // closed a second time.
        current = null;
        if (txn != null) {
            try {
                txn.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Opens the Consumer transaction of one record, or gives null when there is no transaction factory.
     */
    private static ITransaction openTransaction(ConsumerRecord<?, ?> record) {
        try {
            ITransactionFactory factory = Management.getTransactionFactory();
            if (factory == null || record == null) {
                return null;
            }
            ITransaction parentPollTransaction = null;
            Map<String, List<String>> headerMap = null;
            // Only records enhanced by the mixin carry the poll's trace context, the poll
            // transaction and the tracked headers.
            if (record instanceof java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord) {
                java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?> mixin =
                        (java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?>) record;
                Object parentContext = mixin.$fr$getParentTraceContext();
                if (parentContext != null) {
                    // Extracted before the transaction is created, so that its span starts under
                    // the producer's trace.
                    Management.getTraceInjector().extract(parentContext);
                }
                parentPollTransaction = mixin.$fr$getParentTransaction();
                // Cleared once read, so a second pass over the same record neither extracts the
                // parent context again nor links to the poll again.
                mixin.$fr$setParentTransaction(null);
                mixin.$fr$setParentTraceContext(null);
                headerMap = mixin.$fr$getTrackedHeaders();
            }
            // Done for every record, with or without the mixin, so the record's own messaging
            // context is extracted as well.
            Management.getTraceInjector().extractMessagingContext(record);

            ITransaction transaction = factory.createTracingTransaction("Kafka", "Consumer", true, true);
            if (transaction == null) {
                return null;
            }
            ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
            if (tracesAPIWrapper != null) {
                tracesAPIWrapper.startSpan(transaction, null, true, "CONSUMER");
            }

            // Example: topic "orders", partition 3 and key 42 give pivot "orders-3" and
            // description "TopicPartition: orders-3, RecordKey: 42"; a null key leaves out the key
            // part.
            String topicPartition = record.topic() + "-" + record.partition();
            transaction.setDescription("TopicPartition: " + topicPartition + (record.key() == null ? "" : ", RecordKey: " + record.key()));
            transaction.setInternalProperty("__txn_ds_type", "framework");
            transaction.setInternalProperty("__txn_pivot", topicPartition);
            transaction.setInternalProperty("__txn_pivot_second", record.topic());
            // A record with a null value is a tombstone, and it is marked so that deletes can be
            // told apart.
            if (record.value() == null) {
                transaction.setInternalProperty("tombstone", true);
            }
            transaction.setInternalProperty("key", record.key());
            transaction.setInternalProperty("partition", record.partition());
            transaction.setInternalProperty("offset", record.offset());
            // Queue time is now minus the record timestamp, floored at 0; example: timestamp 1000
            // and now 1250 give 250, while a timestamp of 1300 (clock ahead) gives 0.
            if (record.timestampType() != TimestampType.NO_TIMESTAMP_TYPE) {
                transaction.setInternalProperty("queue_time", Math.max(0, System.currentTimeMillis() - record.timestamp()));
            }
            // Kafka reports -1 when the serialized size is unknown, and then no value_size is set.
            if (record.serializedValueSize() != -1) {
                transaction.setInternalProperty("value_size", record.serializedValueSize());
            }
            if (headerMap != null && !headerMap.isEmpty()) {
                transaction.setProperty("headers", headerMap);
            }
            // The record transaction is linked under the poll that fetched it, and it inherits the
            // poll's data source and client id.
            if (parentPollTransaction != null) {
                parentPollTransaction.link(transaction);
                transaction.setInternalProperty("__txn_data_source", parentPollTransaction.getInternalProperty("__txn_data_source"));
                transaction.setInternalProperty("clientid", parentPollTransaction.getInternalProperty("clientid"));
            }
            return transaction;
        } catch (Throwable t) {
            return null;
        }
    }
}
