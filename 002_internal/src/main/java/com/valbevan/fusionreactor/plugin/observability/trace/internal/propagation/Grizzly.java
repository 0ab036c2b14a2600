/*
 * Reads incoming trace headers from a Grizzly request for OpenTelemetry extraction, turning any
 * failure from the request into null.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.mixins.fusionreactor.api.grizzly.Request;

public class Grizzly {
  public static final TextMapGetter<Request.IRequest> GETTER = new TextMapGetter<Request.IRequest>() {
    @Override
    public Iterable<String> keys(Request.IRequest request) {
      try {
        // If the request throws, this returns null rather than an empty list.
        return request.getHeaderNames();
      } catch (Throwable e) {
        return null;
      }
    }

    @Override
    public String get(Request.IRequest request, String key) {
      try {
        return request.getHeader(key);
      } catch (Throwable e) {
        return null;
      }
    }
  };
}
