/*
 * Checks the static helpers of ImplementedTransactionFlavour against transactions built by txn().
 * getSpanKind maps flavour and sub-flavour to an OpenTelemetry span kind. addSemanticAttributes
 * fills a protobuf span builder, and getSemanticAttributes returns typed attributes and renames a
 * recording SDK span from sdkSpan(). When a flavour class fails, getSemanticAttributes gives empty
 * attributes and leaves the span as it was.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.utils;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImplementedTransactionFlavourTest {

    /**
     * Only flavour and sub-flavour vary between transactions; the other constructor arguments are
     * the same every time.
     */
    private static BaseTransaction txn(String flavour, String subFlavour) {
        BaseTransaction txn = new BaseTransaction(1L, "1", 1L, flavour, true);
        txn.setSubFlavour(subFlavour);
        return txn;
    }

    /**
     * A recording span: the SDK records only when a span processor is registered.
     */
    private static Span sdkSpan() {
        // Does nothing and asks for no start or end callbacks; it is there only so that the spans
        // become recording.
        SpanProcessor processor = new SpanProcessor() {
            public void onStart(Context parentContext, ReadWriteSpan span) { }
            public boolean isStartRequired() { return false; }
            public void onEnd(ReadableSpan span) { }
            public boolean isEndRequired() { return false; }
        };
        // Each call builds its own provider; the span is named "original" so a test can see
        // whether it was renamed.
        return SdkTracerProvider.builder().addSpanProcessor(processor).build().get("test").spanBuilder("original").startSpan();
    }

    @Test
    void spanKindFollowsTheFlavourAndTheMessagingSubFlavour() {
        assertEquals(SpanKind.SERVER, ImplementedTransactionFlavour.getSpanKind(txn("WebRequest", null)));
        // The lower-case "jdbcrequest" still maps to CLIENT.
        assertEquals(SpanKind.CLIENT, ImplementedTransactionFlavour.getSpanKind(txn("jdbcrequest", "select")));
        assertEquals(SpanKind.PRODUCER, ImplementedTransactionFlavour.getSpanKind(txn("Kafka", "Producer")));
        assertEquals(SpanKind.CONSUMER, ImplementedTransactionFlavour.getSpanKind(txn("Kafka", "ConsumerPoll")));
        // For Kafka the sub-flavour decides: Producer and ConsumerPoll map to the messaging kinds,
        // and any other sub-flavour such as Flush maps to INTERNAL.
        assertEquals(SpanKind.INTERNAL, ImplementedTransactionFlavour.getSpanKind(txn("Kafka", "Flush")));
        assertEquals(SpanKind.INTERNAL, ImplementedTransactionFlavour.getSpanKind(txn("SpanAnnotation", "WithSpan")));
        // A null flavour gives INTERNAL rather than an exception.
        assertEquals(SpanKind.INTERNAL, ImplementedTransactionFlavour.getSpanKind(txn(null, null)));
    }

    @Test
    void protobufSpansGetTheAttributesOfTheirFlavourClass() {
        BaseTransaction redis = txn("Redis", "GET");
        // The Integer 2 comes out as the int attribute db.redis.database_index with value 2L.
        redis.setInternalProperty("__txn_db", 2);
        io.opentelemetry.proto.trace.v1.Span.Builder builder = io.opentelemetry.proto.trace.v1.Span.newBuilder();
        ImplementedTransactionFlavour.addSemanticAttributes(redis, builder);

        Map<String, KeyValue> attributes = new HashMap<>();
        builder.getAttributesList().forEach(kv -> attributes.put(kv.getKey(), kv));
        // The builder's name is set from the sub-flavour.
        assertEquals("GET", builder.getName());
        assertEquals("redis", attributes.get("db.system").getValue().getStringValue());
        assertEquals(2L, attributes.get("db.redis.database_index").getValue().getIntValue());

        io.opentelemetry.proto.trace.v1.Span.Builder other = io.opentelemetry.proto.trace.v1.Span.newBuilder();
        ImplementedTransactionFlavour.addSemanticAttributes(txn("SpanAnnotation", "WithSpan"), other);
        // SpanAnnotation transactions get no semantic attributes.
        assertEquals(0, other.getAttributesCount());
    }

    @Test
    void sdkSpansGetTheNameAndTypedAttributesIncludingConfiguredHeaders() {
        // Entries are trimmed and empty ones dropped, so only x-request-id is configured; this
        // static setting lasts for the rest of the JVM.
        HttpSemanticAttributes.updateRequestHeaderNames(" X-Request-Id ,,");
        BaseTransaction web = txn("WebRequest", null);
        web.setPropertyUnsafe("Request/Method", "POST");
        // The Integer status code becomes a long attribute, 201L.
        web.setPropertyUnsafe("StatusCode", 201);
        web.setPropertyUnsafe("Request/Header/x-request-id", "abc");
        web.setPropertyUnsafe("Request/Header/Cookie", "secret");

        Attributes attributes = ImplementedTransactionFlavour.getSemanticAttributes(web, sdkSpan());
        assertEquals("POST", attributes.get(AttributeKey.stringKey("http.method")));
        assertEquals(201L, attributes.get(AttributeKey.longKey("http.status_code")));
        // The header name is lower-cased with '-' turned into '_', and its value is put in a
        // one-element string array.
        assertEquals(Collections.singletonList("abc"), attributes.get(AttributeKey.stringArrayKey("http.request.header.x_request_id")));
        // Cookie was not configured, so it is not captured.
        assertEquals(null, attributes.get(AttributeKey.stringArrayKey("http.request.header.cookie")));

        Span span = sdkSpan();
        ImplementedTransactionFlavour.getSemanticAttributes(txn("Redis", "SET"), span);
        // The SDK span is renamed from "original" to the sub-flavour, SET.
        assertEquals("SET", ((ReadableSpan) span).getName());
    }

    @Test
    void aFailingFlavourClassGivesNoAttributesInsteadOfThrowing() {
        // JDBC attributes need a JDBC transaction; the tracer must still end the span
        Span span = sdkSpan();
        // The attributes come back empty instead of an exception.
        assertTrue(ImplementedTransactionFlavour.getSemanticAttributes(txn("JDBCRequest", "select"), span).isEmpty());
        // The span keeps its starting name, so the failure renames nothing.
        assertEquals("original", ((ReadableSpan) span).getName());
    }
}
