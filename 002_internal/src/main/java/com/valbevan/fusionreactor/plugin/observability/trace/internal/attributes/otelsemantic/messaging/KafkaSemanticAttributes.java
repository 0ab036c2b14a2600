package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.messaging;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer;

import io.opentelemetry.proto.trace.v1.Span;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class KafkaSemanticAttributes {

    public static void addKafkaSemanticAttributes(BaseTransaction txn, Span.Builder spanBuilder){
        AttributesUtils.addAttribute(spanBuilder, "messaging.system",  "kafka");
        AttributesUtils.addAttribute(spanBuilder, "messaging.destination_kind", "topic");
        Object topic = txn.getInternalProperty("__txn_pivot_second");
        String topicStr = null;
        // The pivot property holds either one topic name or a set of them; a set with exactly one
        // entry uses that entry, while an empty or multi-topic set, like a missing or other-typed
        // value, falls back to "<unknown_topic>", e.g. {"a","b"} yields span name "<unknown_topic>
        // send" for a producer.
        if(topic instanceof String) {
            topicStr = (String) topic;
        } else if(topic instanceof Set){
            // can be multiple topics; only a single one is used as the destination
            Set<String> topicsSet = (Set<String>) topic;
            if(topicsSet.size() == 1){
                topicStr = topicsSet.iterator().next();
            }
        }
        if(topicStr == null){
            topicStr = "<unknown_topic>";
        }

        AttributesUtils.addAttribute(spanBuilder, "messaging.destination", topicStr);
        Object partition = txn.getInternalProperty("partition");
        if (partition instanceof Integer) {
            AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.partition", (Integer) partition);
        }

        Object key = txn.getInternalProperty("key");
        if(key != null){
            AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.message_key", key.toString());
        }

        Object tombstone = txn.getInternalProperty("tombstone");
        // Any non-null tombstone value, whatever it holds, records the attribute as true.
        if(tombstone != null){
            AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.tombstone", true);
        }

        AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.client_id", AttributesUtils.getTxnInternalPropString(txn, "clientid"));

        if(!TransactionTracer.OBFUSCATE_ATTRIBUTES) {
            String netPeer = AttributesUtils.getTxnInternalPropString(txn, "__txn_data_source");
            if (netPeer != null && !netPeer.isEmpty()) {
                // The address is split at its last colon so a host part containing colons stays
                // whole, e.g. "broker1:9092" gives name "broker1" and port 9092; a value with no
                // colon adds neither attribute.
                int index = netPeer.lastIndexOf(':');
                if (index != -1) {
                    AttributesUtils.addAttribute(spanBuilder, "net.peer.name", netPeer.substring(0, index));
                    AttributesUtils.addAttribute(spanBuilder, "net.peer.port", Long.parseLong(netPeer.substring(index + 1)));
                }
            }
        }

        switch (txn.getSubFlavour()) {
            case "Producer":
                spanBuilder.setName(topicStr + " send");
                setHeaders(txn, spanBuilder);
                break;
            case "Consumer":
                spanBuilder.setName(topicStr + " process");
                AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.offset",  AttributesUtils.getTxnInternalPropLong(txn, "offset"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.queue_time_ms",  AttributesUtils.getTxnInternalPropLong(txn, "queue_time"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.operation", "process");
                AttributesUtils.addAttribute(spanBuilder, "messaging.message_payload_size_bytes", AttributesUtils.getTxnInternalPropInt(txn,"value_size"));
                // The consumer group is read from the leading-link transaction rather than this
                // one, using the same "groupdid" property a ConsumerPoll span reads from itself;
                // without a link no group attribute is written.
                BaseTransaction parentPollTxn = txn.getLeadingLink();
                if(parentPollTxn != null){
                    AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.consumer_group",  AttributesUtils.getTxnPropString(parentPollTxn, "groupdid"));
                }
                setHeaders(txn, spanBuilder);
                break;
            case "ConsumerPoll":
                spanBuilder.setName(topicStr + " receive");
                AttributesUtils.addAttribute(spanBuilder, "messaging.operation", "receive");
                AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.consumer_group",  AttributesUtils.getTxnPropString(txn,"groupdid"));
                break;
            default:
                // no action
                break;
        }
    }

    private static void setHeaders(BaseTransaction txn, Span.Builder spanBuilder){
        Object headersMap = txn.getPropertyUnsafe("headers");
        // Each header name is lower-cased with hyphens turned into underscores, so "Content-Type"
        // becomes messaging.kafka.header.content_type, and its whole list of values is passed as
        // the attribute value; a property that is not a map adds nothing.
        if (headersMap instanceof Map) {
            //noinspection unchecked
            for (Map.Entry<String, List<String>> headerEntry : ((Map<String, List<String>>) headersMap).entrySet()) {
                AttributesUtils.addAttribute(spanBuilder, "messaging.kafka.header."+headerEntry.getKey().toLowerCase().replaceAll("-","_"), headerEntry.getValue());
            }
        }
    }
}
