/*
 * Maps a transaction's flavour string to an enum constant through a case-insensitive table filled
 * when the class loads, then uses that constant in two ways. getSpanKind picks the span kind,
 * letting a messaging flavour's sub-flavour choose PRODUCER or CONSUMER, and addSemanticAttributes
 * runs the constant's attribute function on an OTLP protobuf span builder. getSemanticAttributes
 * runs the same function on a scratch builder and converts the name and attributes it wrote for an
 * SDK span. A null or unknown flavour gives INTERNAL and no attributes.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.utils;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database.CassandraSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database.ElasticSearchSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database.JDBCSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database.MongoDBSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.database.RedisSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.messaging.JmsSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.messaging.KafkaSemanticAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.otelsemantic.messaging.RabbitMQSemanticAttributes;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.Span;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The transaction flavours that spans know: each gives the span kind and adds the OpenTelemetry
 * semantic attributes of its transactions. Flavours match without regard to case; any other flavour
 * is an INTERNAL span without semantic attributes.
 */
public enum ImplementedTransactionFlavour {
    /**
     * Flavour strings become the table keys, so two constants must not share one ignoring case, or
     * the later one in declaration order replaces the earlier.
     */
    WEB_REQUEST("WebRequest", SpanKind.SERVER, HttpSemanticAttributes::addHttpServerSemanticAttributes),
    VERTX("Vertx", SpanKind.SERVER, HttpSemanticAttributes::addHttpServerSemanticAttributes),
    MICRONAUT("Micronaut", SpanKind.SERVER, HttpSemanticAttributes::addHttpServerSemanticAttributes),
    SPRING("Spring", SpanKind.SERVER, HttpSemanticAttributes::addHttpServerSemanticAttributes),
    HTTP_CLIENT("HttpClient", SpanKind.CLIENT, HttpSemanticAttributes::addHttpClientSemanticAttributes),
    OKHTTP("OkHttp", SpanKind.CLIENT, HttpSemanticAttributes::addHttpClientSemanticAttributes),
    CFHTTP("CFHTTP", SpanKind.CLIENT, HttpSemanticAttributes::addHttpClientSemanticAttributes),
    JDBC("JDBCRequest", SpanKind.CLIENT, JDBCSemanticAttributes::addJDBCSemanticAttributes),
    CASSANDRA("Cassandra", SpanKind.CLIENT, CassandraSemanticAttributes::addCassandraSemanticAttributes),
    ELASTICSEARCH("Elasticsearch", SpanKind.CLIENT, ElasticSearchSemanticAttributes::addElasticsearchSemanticAttributes),
    JEST("Jest", SpanKind.CLIENT, ElasticSearchSemanticAttributes::addElasticsearchSemanticAttributes),
    REDIS("Redis", SpanKind.CLIENT, RedisSemanticAttributes::addRedisSemanticAttributes),
    MONGODB("MongoDB", SpanKind.CLIENT, MongoDBSemanticAttributes::addMongoDBSemanticAttributes),
    MONGODB_CONNECTION("MongoDB Connection", SpanKind.CLIENT, MongoDBSemanticAttributes::addMongoDBConnectionSemanticAttributes),
    MONGODB_COMMAND("MongoDB Command", SpanKind.CLIENT, MongoDBSemanticAttributes::addMongoDBCommandSemanticAttributes),
    /**
     * Messaging flavours take their kind from the sub-flavour; unlike the flavour, sub-flavours
     * match case-sensitively, so "producer" does not match "Producer" and gives INTERNAL.
     */
    KAFKA("Kafka", Arrays.asList("Producer"), Arrays.asList("Consumer", "ConsumerPoll"), KafkaSemanticAttributes::addKafkaSemanticAttributes),
    JMS("JMS", Arrays.asList("ProducerSend"), Arrays.asList("ConsumerReceive", "ListenerReceive"), JmsSemanticAttributes::addJmsAttributes),
    RABBITMQ("RabbitMQ", Arrays.asList("basicPublish"), Arrays.asList("basicGet", "handleDelivery"), RabbitMQSemanticAttributes::addSemanticAttributes);

    /**
     * Keys are upper-cased with Locale.ROOT so that lookups give the same key whatever the default
     * locale is.
     */
    private static final Map<String, ImplementedTransactionFlavour> BY_FLAVOUR = new HashMap<>();

    static {
        for (ImplementedTransactionFlavour flavour : values()) {
            // An enum constructor cannot reach this static map, so it is filled here, after every
            // constant exists.
            BY_FLAVOUR.put(flavour.flavour.toUpperCase(Locale.ROOT), flavour);
        }
    }

    private final String flavour;
    private final SpanKind spanKind;
    private final Set<String> producerSubFlavours;
    private final Set<String> consumerSubFlavours;
    private final BiConsumer<BaseTransaction, Span.Builder> semanticAttributes;

    /**
     * Non-messaging flavours get empty sub-flavour sets, so getSpanKind falls through to the fixed
     * kind given here.
     */
    ImplementedTransactionFlavour(String flavour, SpanKind spanKind, BiConsumer<BaseTransaction, Span.Builder> semanticAttributes) {
        this(flavour, spanKind, new ArrayList<>(), new ArrayList<>(), semanticAttributes);
    }

    /**
     * A messaging flavour: PRODUCER for the producer sub-flavours, CONSUMER for the consumer ones and
     * INTERNAL for any other.
     */
    ImplementedTransactionFlavour(String flavour, List<String> producerSubFlavours, List<String> consumerSubFlavours,
                                  BiConsumer<BaseTransaction, Span.Builder> semanticAttributes) {
        // The fixed kind of a messaging flavour is INTERNAL, used for any sub-flavour that is in
        // neither list.
        this(flavour, SpanKind.INTERNAL, producerSubFlavours, consumerSubFlavours, semanticAttributes);
    }

    ImplementedTransactionFlavour(String flavour, SpanKind spanKind, List<String> producerSubFlavours, List<String> consumerSubFlavours,
                                  BiConsumer<BaseTransaction, Span.Builder> semanticAttributes) {
        this.flavour = flavour;
        this.spanKind = spanKind;
        // Copied into hash sets for quick contains checks; a null sub-flavour matches nothing,
        // since no list holds null.
        this.producerSubFlavours = new HashSet<>(producerSubFlavours);
        this.consumerSubFlavours = new HashSet<>(consumerSubFlavours);
        this.semanticAttributes = semanticAttributes;
    }

    private static ImplementedTransactionFlavour of(BaseTransaction txn) {
        String flavour = txn.getFlavor();
        // A null flavour returns null rather than throwing; both callers treat null as an unknown
        // flavour.
        return flavour == null ? null : BY_FLAVOUR.get(flavour.toUpperCase(Locale.ROOT));
    }

    public static SpanKind getSpanKind(BaseTransaction txn) {
        ImplementedTransactionFlavour flavour = of(txn);
        if (flavour == null) {
            return SpanKind.INTERNAL;
        }
        // Producer sub-flavours are checked first, e.g. JMS with ListenerReceive gives CONSUMER,
        // JMS with ProducerSend gives PRODUCER, and JMS with Browse gives INTERNAL.
        String subFlavour = txn.getSubFlavour();
        if (flavour.producerSubFlavours.contains(subFlavour)) {
            return SpanKind.PRODUCER;
        }
        if (flavour.consumerSubFlavours.contains(subFlavour)) {
            return SpanKind.CONSUMER;
        }
        return flavour.spanKind;
    }

    /**
     * Adds the semantic attributes of the transaction's flavour; the flavour's attributes may also
     * rename the span.
     */
    public static void addSemanticAttributes(BaseTransaction txn, Span.Builder spanBuilder) {
        ImplementedTransactionFlavour flavour = of(txn);
        if (flavour != null) {
            // The function writes onto the caller's builder, so its attributes are added beside
            // whatever the caller already put there.
            flavour.semanticAttributes.accept(txn, spanBuilder);
        }
    }

    /**
     * The same semantic attributes as {@link #addSemanticAttributes}, for an SDK span: a new name is
     * given to the span and the attributes are returned. A failure part way keeps what was added
     * before it.
     */
    public static Attributes getSemanticAttributes(BaseTransaction txn, io.opentelemetry.api.trace.Span span) {
        // A fresh builder collects only this flavour's name and attributes; its name stays empty
        // unless the function sets one.
        Span.Builder spanBuilder = Span.newBuilder();
        try {
            addSemanticAttributes(txn, spanBuilder);
        } catch (RuntimeException ignored) {
            // keep the attributes added before the failure
        }
        // Only a name that the function actually set renames the SDK span; otherwise the span
        // keeps the name it started with.
        if (!spanBuilder.getName().isEmpty()) {
            span.updateName(spanBuilder.getName());
        }

        AttributesBuilder attributes = Attributes.builder();
        // Each protobuf key and value is converted by put, so this method returns just the
        // attribute kinds that put handles.
        for (KeyValue keyValue : spanBuilder.getAttributesList()) {
            put(attributes, keyValue.getKey(), keyValue.getValue());
        }
        return attributes.build();
    }

    /**
     * Strings, booleans, whole and decimal numbers and arrays of strings are kept; other values are
     * left out.
     */
    private static void put(AttributesBuilder attributes, String key, AnyValue value) {
        // Values of other cases, such as key-value lists like http.route.parameters, are left out
        // here although addSemanticAttributes keeps them on the protobuf span.
        switch (value.getValueCase()) {
            case STRING_VALUE:
                attributes.put(key, value.getStringValue());
                break;
            case BOOL_VALUE:
                attributes.put(key, value.getBoolValue());
                break;
            // A protobuf int value is 64-bit, so this goes through the long overload.
            case INT_VALUE:
                attributes.put(key, value.getIntValue());
                break;
            case DOUBLE_VALUE:
                attributes.put(key, value.getDoubleValue());
                break;
            case ARRAY_VALUE:
                // Elements are read with getStringValue and stored under a string array key, so
                // the attribute is always a string array.
                List<String> values = new ArrayList<>();
                for (AnyValue element : value.getArrayValue().getValuesList()) {
                    values.add(element.getStringValue());
                }
                attributes.put(AttributeKey.stringArrayKey(key), values);
                break;
            default:
                break;
        }
    }
}
