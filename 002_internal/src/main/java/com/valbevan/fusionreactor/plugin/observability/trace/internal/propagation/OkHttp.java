/*
 * Adds trace headers to an OkHttp request builder, skipping a null builder and swallowing any
 * failure.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapSetter;

import java.mixins.fusionreactor.api.okhttp.OkHttpRequestBuilder;

public class OkHttp {
  public static final TextMapSetter<OkHttpRequestBuilder.IFROkHttpRequestBuilder> SETTER = (requestBuilder, key, value) -> {
    try {
      if (requestBuilder != null) {
        requestBuilder.$fr$addHeader(key, value);
      }
    } catch (Throwable e) {
      // ignore
    }
  };
}
