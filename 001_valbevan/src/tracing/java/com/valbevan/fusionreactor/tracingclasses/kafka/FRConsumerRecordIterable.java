/*
 * One class plays two roles. An instance built by wrap has no delegate and acts only as an
 * Iterable. Each iterator() call returns a new instance over the same source that acts as the
 * Iterator. An iterator holds at most one open transaction, the one for the record it last
 * returned. next() closes it before opening the next record's, and a hasNext() that returns false
 * closes the last one. So each record's transaction spans the application's work on it, until it
 * asks for the following record.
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
 * Wraps an Iterable of ConsumerRecords (ConsumerRecords.records(topic)): each iterator it gives (an instance of this
 * class too) runs each record that the application takes as a Kafka Consumer transaction, as
 * FRConsumerRecordIterator does. Its loader defines only this class (and FRConsumerRecordList), so it holds its own
 * copy of the record tracing.
 */
public class FRConsumerRecordIterable<K, V> implements Iterable<ConsumerRecord<K, V>>, Iterator<ConsumerRecord<K, V>> {
    private final Iterable<ConsumerRecord<K, V>> iterable;
    /**
     * Null in the instance made by wrap; set only on instances made by iterator().
     */
    private final Iterator<ConsumerRecord<K, V>> delegate;
    /**
     * The transaction of the record last returned by next(), or null when none is open.
     */
    private ITransaction current;

    FRConsumerRecordIterable(Iterable<ConsumerRecord<K, V>> iterable, Iterator<ConsumerRecord<K, V>> delegate) {
        this.iterable = iterable;
        this.delegate = delegate;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Iterable wrap(Iterable iterable) {
        // Null input, an already wrapped iterable, or disabled wrapping is returned unchanged, so
        // the same records are never traced twice.
        if (iterable == null || iterable instanceof FRConsumerRecordIterable || !KafkaMixinUtils.wrappingEnabled()) {
            return iterable;
        }
        return new FRConsumerRecordIterable(iterable, null);
    }

    @Override
    public Iterator<ConsumerRecord<K, V>> iterator() {
        // Every call gives a separate iterator with its own current transaction, so concurrent or
        // repeated loops don't close each other's transactions.
        return new FRConsumerRecordIterable<K, V>(iterable, iterable.iterator());
    }

    @Override
    public boolean hasNext() {
        // Exhaustion is the only point at which the last record's transaction is closed without
        // another next().
        boolean hasNext = delegate.hasNext();
        if (!hasNext) {
            closeCurrent();
        }
        return hasNext;
    }

    @Override
    public ConsumerRecord<K, V> next() {
        // Closing first ends the previous record's transaction before the next opens, and still
        // closes it even if delegate.next() throws at the end.
        closeCurrent();
        ConsumerRecord<K, V> record = delegate.next();
        current = openTransaction(record);
        return record;
    }

    @Override
    public void remove() {
        // Removal passes straight through and leaves the current transaction open.
        delegate.remove();
    }

    private void closeCurrent() {
        ITransaction txn = current;
        // The field is cleared before close, so a close that throws is never retried, and its
        // failure is swallowed so iteration continues.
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
        // Any failure while opening yields null, so the record is still handed to the application,
        // just untraced.
        try {
            ITransactionFactory factory = Management.getTransactionFactory();
            if (factory == null || record == null) {
                return null;
            }
            ITransaction parentPollTransaction = null;
            Map<String, List<String>> headerMap = null;
            if (record instanceof java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord) {
                java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?> mixin =
                        (java.mixins.fusionreactor.api.kafka.ConsumerRecord.IConsumerRecord<?, ?>) record;
                Object parentContext = mixin.$fr$getParentTraceContext();
                if (parentContext != null) {
                    Management.getTraceInjector().extract(parentContext);
                }
                parentPollTransaction = mixin.$fr$getParentTransaction();
                // The parent links are cleared after being read, so iterating the same record
                // again does not link to the poll transaction a second time.
                mixin.$fr$setParentTransaction(null);
                mixin.$fr$setParentTraceContext(null);
                headerMap = mixin.$fr$getTrackedHeaders();
            }
            Management.getTraceInjector().extractMessagingContext(record);

            ITransaction transaction = factory.createTracingTransaction("Kafka", "Consumer", true, true);
            if (transaction == null) {
                return null;
            }
            ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
            if (tracesAPIWrapper != null) {
                // The span is started with kind CONSUMER only when a traces API wrapper exists.
                tracesAPIWrapper.startSpan(transaction, null, true, "CONSUMER");
            }

            // For topic "orders", partition 3 and key "k1", this gives pivot "orders-3" and
            // description "TopicPartition: orders-3, RecordKey: k1"; a null key drops the key
            // part.
            String topicPartition = record.topic() + "-" + record.partition();
            transaction.setDescription("TopicPartition: " + topicPartition + (record.key() == null ? "" : ", RecordKey: " + record.key()));
            transaction.setInternalProperty("__txn_ds_type", "framework");
            transaction.setInternalProperty("__txn_pivot", topicPartition);
            transaction.setInternalProperty("__txn_pivot_second", record.topic());
            // A null value marks the record as a tombstone.
            if (record.value() == null) {
                transaction.setInternalProperty("tombstone", true);
            }
            transaction.setInternalProperty("key", record.key());
            transaction.setInternalProperty("partition", record.partition());
            transaction.setInternalProperty("offset", record.offset());
            // Queue time is now minus the record timestamp, floored at 0, so a timestamp 500 ms in
            // the future records 0. It is skipped when the record has no timestamp type.
            if (record.timestampType() != TimestampType.NO_TIMESTAMP_TYPE) {
                transaction.setInternalProperty("queue_time", Math.max(0, System.currentTimeMillis() - record.timestamp()));
            }
            // A size of -1 means the size is unknown, so no value_size is recorded.
            if (record.serializedValueSize() != -1) {
                transaction.setInternalProperty("value_size", record.serializedValueSize());
            }
            if (headerMap != null && !headerMap.isEmpty()) {
                transaction.setProperty("headers", headerMap);
            }
            // The poll transaction is linked to this one, and its data source and client id are
            // copied across.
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
