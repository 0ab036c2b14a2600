package com.valbevan.fusionreactor.tracingclasses.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps the List of ConsumerRecords of one partition (ConsumerRecords.records(partition)): iterating it runs each
 * record that the application takes as a Kafka Consumer transaction, through FRConsumerRecordIterable. Indexed
 * reads are passed through untraced.
 */
public class FRConsumerRecordList<K, V> extends AbstractList<ConsumerRecord<K, V>> {
    private final List<ConsumerRecord<K, V>> delegate;

    private FRConsumerRecordList(List<ConsumerRecord<K, V>> delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List wrap(List list) {
        if (list == null || list instanceof FRConsumerRecordList || !KafkaMixinUtils.wrappingEnabled()) {
            return list;
        }
        return new FRConsumerRecordList(list);
    }

    @Override
    public ConsumerRecord<K, V> get(int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Iterator<ConsumerRecord<K, V>> iterator() {
        return new FRConsumerRecordIterable<K, V>(delegate, delegate.iterator());
    }
}
