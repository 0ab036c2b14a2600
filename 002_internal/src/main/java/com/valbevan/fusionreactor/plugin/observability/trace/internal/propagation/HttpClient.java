/*
 * Two setters write propagation headers onto outgoing HTTP client requests, one for each request
 * interface.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapSetter;

import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;

public class HttpClient {

  public static final TextMapSetter<HttpMessage.IFRHttpMessage> SETTER = (request, key, value) -> {
    try {
      request.addHeader(key, value);
    } catch (Throwable e) {
      // ignore
    }
  };

  /**
   * For the older HttpMethod interface, which takes headers via addRequestHeader. As with SETTER,
   * a throw is swallowed and that header is simply not written.
   */
  public static final TextMapSetter<HttpMethod.IFRHttpMethod> HTTP_CLIENT_3_SETTER = (request, key, value) -> {
    try {
      request.addRequestHeader(key, value);
    } catch (Throwable e) {
      // ignore
    }
  };
}
