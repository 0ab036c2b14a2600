/*
 * Reads propagation headers for a Micronaut request from the map returned by $fr$getHeaderMap.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest;
import java.util.ArrayList;
import java.util.Map;

public class Micronaut {
  public static final TextMapGetter<MicronautHttpRequest.IFRMicronautHttpRequest> GETTER = new TextMapGetter<MicronautHttpRequest.IFRMicronautHttpRequest>() {
    @Override
    public Iterable<String> keys(MicronautHttpRequest.IFRMicronautHttpRequest request) {
      try {
        Map<String, String> headers = request.$fr$getHeaderMap();
        if (headers == null) {
          // A null map or a throw gives an empty key list.
          return new ArrayList<>();
        }
        return headers.keySet();
      } catch (Throwable e) {
        return new ArrayList<>();
      }
    }

    @Override
    public String get(MicronautHttpRequest.IFRMicronautHttpRequest request, String key) {
      try {
        final String value = request.$fr$getHeaderMap().get(key);
        if (value == null) {
          return null;
        }
        // Drops the first and last character of the stored value. A 6-character value yields its
        // middle 4, while a 1-character or empty value makes substring throw, which returns null.
        return value.substring(1, value.length() - 1);
      } catch (Throwable e) {
        return null;
      }
    }
  };
}
