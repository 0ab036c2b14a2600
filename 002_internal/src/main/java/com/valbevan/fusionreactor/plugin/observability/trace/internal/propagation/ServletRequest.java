/*
 * Reads headers from any servlet-like request object by reflection, calling its public
 * getHeaderNames and getHeader methods on every lookup.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class ServletRequest {
  public static final TextMapGetter<Object> GETTER = new TextMapGetter<Object>() {
    @Override
    public Iterable<String> keys(Object requestProxy) {
      try {
        // The method is looked up on each call; an object without it, or any failure, gives an
        // empty list.
        Method getHeaderNamesMethod = requestProxy.getClass().getMethod("getHeaderNames");
        @SuppressWarnings("unchecked")
        Enumeration<String> result = (Enumeration<String>) getHeaderNamesMethod.invoke(requestProxy);
        // The enumeration is copied into a list so the caller can iterate it.
        return new ArrayList<>(Collections.list(result));
      } catch (Throwable e) {
        return new ArrayList<>();
      }
    }

    @Override
    public String get(Object requestProxy, String key) {
      try {
        Method getHeaderMethod = requestProxy.getClass().getMethod("getHeader", String.class);
        return (String) getHeaderMethod.invoke(requestProxy, key);
      } catch (Throwable e) {
        // A missing method, a failed invoke or a non-String result gives null.
        return null;
      }
    }
  };
}
