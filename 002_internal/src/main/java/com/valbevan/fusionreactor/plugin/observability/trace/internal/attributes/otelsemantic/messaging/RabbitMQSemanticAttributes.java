package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.messaging;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer;

import io.opentelemetry.proto.trace.v1.Span;

import java.util.Map;

public class RabbitMQSemanticAttributes {

    public static void addSemanticAttributes(BaseTransaction txn, Span.Builder spanBuilder) {
        AttributesUtils.addAttribute(spanBuilder, "messaging.system", "rabbitmq");
        AttributesUtils.addAttribute(spanBuilder, "messaging.destination_kind", "queue");

        if (!TransactionTracer.OBFUSCATE_ATTRIBUTES) {
            AttributesUtils.addAttribute(spanBuilder, "net.peer.name", AttributesUtils.getTxnPropString(txn, "host"));
            AttributesUtils.addAttribute(spanBuilder, "net.peer.port", AttributesUtils.getTxnPropLong(txn, "port"));
        }

        String command = AttributesUtils.getTxnPropString(txn, "command");
        AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.command", command);

        // Publish names the span after the exchange, while get and delivery name it after the
        // queue and record the exchange as the destination.
        switch (txn.getSubFlavour()) {
            case "basicPublish":
                String exchange = AttributesUtils.getTxnPropString(txn, "exchange");
                AttributesUtils.addAttribute(spanBuilder, "messaging.destination", exchange);
                AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.routing_key", AttributesUtils.getTxnPropString(txn, "routing-key"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.delivery_mode", AttributesUtils.getTxnPropLong(txn, "delivery-mode"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.message_payload_size_bytes", AttributesUtils.getTxnPropLong(txn, "payload-size-bytes"));
                spanBuilder.setName(exchange+" "+"send");
                setHeaders(txn, spanBuilder);
                break;
            case "basicGet":
                // The span keeps whatever name it already had when no queue is recorded, and a
                // queue such as "amq.gen-Xy12" is named "<generated> receive" so every
                // server-named queue shares one span name.
                String queue =  AttributesUtils.getTxnPropString(txn, "queue");
                AttributesUtils.addAttribute(spanBuilder, "messaging.destination", AttributesUtils.getTxnPropString(txn, "exchange"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.queue", queue);
                AttributesUtils.addAttribute(spanBuilder, "messaging.operation", "receive");
                if(queue!=null) {
                    spanBuilder.setName((queue.startsWith("amq.gen-") ? "<generated>" : queue) +' '+"receive");
                }
                break;
            case "handleDelivery":
                // This reuses the variable declared in the basicGet case, which stays in scope
                // across the whole switch block.
                queue = AttributesUtils.getTxnPropString(txn, "queue");
                AttributesUtils.addAttribute(spanBuilder, "messaging.destination", AttributesUtils.getTxnPropString(txn, "exchange"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.routing_key", AttributesUtils.getTxnPropString(txn, "routing-key"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.queue", queue);
                AttributesUtils.addAttribute(spanBuilder, "messaging.queue_time_ms", AttributesUtils.getTxnPropLong(txn, "queue-time"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.message_payload_size_bytes", AttributesUtils.getTxnPropLong(txn, "payload-size-bytes"));
                AttributesUtils.addAttribute(spanBuilder, "messaging.operation", "process");
                // Unlike basicGet, a missing or empty queue still yields a name, "<default>
                // process"; queue "tasks" gives "tasks process".
                if(queue==null || queue.isEmpty()){
                    spanBuilder.setName("<default>"+' '+"process");
                } else if(queue.startsWith("amq.gen-")){
                    spanBuilder.setName("<generated> process");
                } else {
                    spanBuilder.setName(queue +' '+"process");
                }
                setHeaders(txn, spanBuilder);
                break;
            default:
                // use default name (command)
                spanBuilder.setName(command);
                break;
        }
    }

    /**
     * Headers are expected as a String-to-String map; each name is lower-cased with hyphens turned
     * into underscores, so "x-trace-id" becomes messaging.rabbitmq.header.x_trace_id, and a null
     * or empty map adds nothing.
     */
    private static void setHeaders(BaseTransaction txn, Span.Builder spanBuilder){
        //noinspection unchecked
        Map<String, String> headers = (Map<String, String>) txn.getPropertyUnsafe("headers");
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                AttributesUtils.addAttribute(spanBuilder, "messaging.rabbitmq.header."+headerEntry.getKey().toLowerCase().replaceAll("-","_"), headerEntry.getValue());
            }
        }
    }
}
