/*
 * Writes trace headers onto Kafka producer records and reads them back from consumer records,
 * going through the record interfaces' $fr$ methods.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.mixins.fusionreactor.api.kafka.ProducerRecord;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Kafka {
  public static final TextMapSetter<ProducerRecord.IProducerRecord> SETTER =
    (producerRecord, key, value) -> {
      // Null records are skipped. This setter has no catch, so a throw from the record reaches the
      // caller.
      if (producerRecord != null) {
        // Header values are stored as UTF-8 bytes.
        producerRecord.$fr$injectTraceHeader(key, value.getBytes(StandardCharsets.UTF_8));
      }
    };

  public static final TextMapGetter<ConsumerRecord.IConsumerRecord> GETTER = new TextMapGetter<ConsumerRecord.IConsumerRecord>() {

    @Override
    public Iterable<String> keys(ConsumerRecord.IConsumerRecord consumerRecord) {
      try {
        if (consumerRecord != null) {
          return consumerRecord.$fr$getHeaderKeys();
        }
      } catch (Throwable e) {
        // ignore
      }
      // Returns an empty list both for a null record and when reading the keys throws.
      return new ArrayList<>();
    }

    @Override
    public String get(ConsumerRecord.IConsumerRecord consumerRecord, String headerKey) {
      try {
        // A null record or a failure gives null, which extraction treats as a missing header.
        if (consumerRecord == null) {
          return null;
        }
        return consumerRecord.$fr$getHeaderValue(headerKey);
      } catch (Throwable e) {
        return null;
      }
    }
  };
}
