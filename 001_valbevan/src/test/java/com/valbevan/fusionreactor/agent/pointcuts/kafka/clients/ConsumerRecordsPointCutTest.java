package com.valbevan.fusionreactor.agent.pointcuts.kafka.clients;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.agent.transaction.TransactionFactory;
import com.valbevan.fusionreactor.agent.transformer.WeavingLoader;
import org.junit.jupiter.api.Test;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsumerRecordsPointCutTest {

    @Test
    void returnedRecordsAreReplacedByWrappersThatTraceEachRecordTaken() throws Exception {
        Transit transit = new Transit();
        List<BaseTransaction> closed = new ArrayList<>();
        transit.addClosedListener((ITransactionClosedListener) closed::add);
        Management.setTransactionFactory(new TransactionFactory(transit));

        ClassLoader kafka = new WeavingLoader("org.apache.kafka.", new ConsumerRecordsPointCut());
        Object partition = kafka.loadClass("org.apache.kafka.common.TopicPartition")
                .getConstructor(String.class, int.class).newInstance("orders", 3);
        Class<?> recordClass = kafka.loadClass("org.apache.kafka.clients.consumer.ConsumerRecord");
        List<Object> records = Arrays.asList(
                recordClass.getConstructor(String.class, int.class, long.class, Object.class, Object.class).newInstance("orders", 3, 7L, "k", "v"),
                recordClass.getConstructor(String.class, int.class, long.class, Object.class, Object.class).newInstance("orders", 3, 8L, null, null));
        Object consumerRecords = kafka.loadClass("org.apache.kafka.clients.consumer.ConsumerRecords")
                .getConstructor(Map.class).newInstance(Collections.singletonMap(partition, records));

        Iterator<?> iterator = (Iterator<?>) consumerRecords.getClass().getMethod("iterator").invoke(consumerRecords);
        assertEquals("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterator", iterator.getClass().getName());
        assertTrue(iterator.getClass().getClassLoader() instanceof TracingClassesClassLoader);
        assertSame(records.get(0), iterator.next());
        assertEquals("Consumer", transit.getActiveTransaction().getSubFlavour());
        assertSame(records.get(1), iterator.next());
        assertEquals(1, closed.size());
        assertFalse(iterator.hasNext());
        assertEquals(2, closed.size());
        BaseTransaction first = closed.get(0);
        assertEquals("Kafka", first.getFlavor());
        assertEquals("orders", first.getInternalProperty("__txn_pivot_second"));
        assertEquals(7L, first.getInternalProperty("offset"));
        assertEquals(true, closed.get(1).getInternalProperty("tombstone"));

        Object iterable = consumerRecords.getClass().getMethod("records", String.class).invoke(consumerRecords, "orders");
        assertEquals("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordIterable", iterable.getClass().getName());
        for (Object ignored : (Iterable<?>) iterable) {
        }
        assertEquals(4, closed.size());
        Object list = consumerRecords.getClass().getMethod("records", partition.getClass()).invoke(consumerRecords, partition);
        assertEquals("com.valbevan.fusionreactor.tracingclasses.kafka.FRConsumerRecordList", list.getClass().getName());
        assertEquals(records, list);

        boolean previous = KafkaMixinUtils.setEnabled(false);
        try {
            Object plain = consumerRecords.getClass().getMethod("iterator").invoke(consumerRecords);
            assertTrue(plain.getClass().getName().startsWith("org.apache.kafka."));
        } finally {
            KafkaMixinUtils.setEnabled(previous);
        }
    }
}
