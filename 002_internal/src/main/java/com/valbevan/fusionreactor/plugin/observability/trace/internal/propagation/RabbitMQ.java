/*
 * Uses a plain String-to-Object map as a RabbitMQ header carrier, writing String values and
 * reading back any value via toString.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collections;
import java.util.Map;

public class RabbitMQ {

  public static final TextMapSetter<Map<String, Object>> SETTER = (headerMap, key, value) -> {
    try {
      if (headerMap != null) {
        // A null map is skipped; a throw from put, for example on a map that rejects changes, is
        // swallowed.
        headerMap.put(key, value);
      }
    } catch (Throwable e) {
      // ignore
    }
  };

  public static final TextMapGetter<Map<String, Object>> GETTER = new TextMapGetter<Map<String, Object>>() {

    @Override
    public Iterable<String> keys(Map<String, Object> headerMap) {
      try {
        if (headerMap == null) {
          // A null map has no keys, so it gives an empty list.
          return Collections.emptyList();
        }
        return headerMap.keySet();
      } catch (Throwable e) {
        // Ignore, and return null
      }
      // Reached only if keySet throws.
      return null;
    }

    @Override
    public String get(Map<String, Object> headerMap, String key) {
      try {
        if (headerMap == null) {
          return null;
        }
        Object val = headerMap.get(key);
        // Non-string header values are read through toString.
        return val == null ? null : val.toString();
      } catch (Throwable e) {
        // Ignore, and return null
      }
      return null;
    }
  };
}
