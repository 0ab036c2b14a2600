/*
 * Copies JMS message details from a transaction's properties onto an OpenTelemetry protobuf span
 * builder as messaging attributes, then names the span from the destination and the operation
 * implied by the transaction's sub-flavour. A temporary destination is reported as "(temporary)"
 * in both the destination attribute and the span name instead of its real name. setSpanName is the
 * shared helper that composes "<destination> <operation>".
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.messaging;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;

import io.opentelemetry.proto.trace.v1.Span;

public class JmsSemanticAttributes {

    public static void addJmsAttributes(BaseTransaction txn, Span.Builder spanBuilder){
        String destinationName = AttributesUtils.getTxnPropString( txn, "destinationName");
        AttributesUtils.addAttribute(spanBuilder, "messaging.system", "jms");
        AttributesUtils.addAttribute(spanBuilder, "messaging.destination_kind",  AttributesUtils.getTxnPropString(txn, "destinationKind"));

        // The flag is read raw and counts as true only when present and true; a missing property
        // means a normal named destination.
        Object tempDestProp = txn.getPropertyUnsafe("isTemporaryDestination");
        boolean isTemporaryDestination = tempDestProp != null && (boolean) tempDestProp;
        if(isTemporaryDestination) {
            AttributesUtils.addAttribute(spanBuilder, "messaging.temp_destination", true);
            AttributesUtils.addAttribute(spanBuilder, "messaging.destination", "(temporary)");
        } else {
            AttributesUtils.addAttribute(spanBuilder, "messaging.destination", destinationName);
        }
        AttributesUtils.addAttribute(spanBuilder, "messaging.conversation_id", AttributesUtils.getTxnPropString(txn, "conversationId"));
        AttributesUtils.addAttribute(spanBuilder, "messaging.message_id", AttributesUtils.getTxnPropString(txn, "messageId"));

        // Only the send, receive and process cases rename the span; send sets no
        // messaging.operation attribute, and any other sub-flavour leaves the span's name and
        // operation untouched.
        switch (txn.getSubFlavour()) {
            case "ProducerSend":
                setSpanName(spanBuilder, isTemporaryDestination, destinationName, "send");
                break;
            case "ConsumerReceive":
                setSpanName(spanBuilder, isTemporaryDestination, destinationName, "receive");
                AttributesUtils.addAttribute(spanBuilder, "messaging.operation", "receive");
                break;
            case "ListenerReceive":
                setSpanName(spanBuilder, isTemporaryDestination, destinationName, "process");
                AttributesUtils.addAttribute(spanBuilder, "messaging.operation", "process");
                break;
            default:
                // no action
                break;
        }
    }

    /**
     * For example destination "orders" with operation "process" gives "orders process", while a
     * temporary destination gives "(temporary) process" whatever its real name.
     */
    private static void setSpanName(Span.Builder spanBuilder, boolean isTemporaryDestination, String destinationName, String operation){
        if (isTemporaryDestination){
            spanBuilder.setName("(temporary) " + operation);
        } else {
            spanBuilder.setName(destinationName + " " + operation);
        }
    }
}
