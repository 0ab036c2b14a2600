package com.valbevan.fusionreactor.plugin.observability.trace.internal;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.util.concurrent.TimeUnit;

/**
 * A span started for a transaction, with the scope that made it current (null when it was not made
 * current). Ending the span closes that scope.
 */
public class TrackedSpan {
  private final Scope scope;
  private final Span span;
  private volatile boolean ended;

  public TrackedSpan(Scope scope, Span span) {
    this.scope = scope;
    this.span = span;
  }

  public Span getSpan() {
    return span;
  }

  public boolean isEnded() {
    return ended;
  }

  public void end() {
    try {
      span.end();
    } finally {
      closeScope();
    }
  }

  public void end(long epochNanos) {
    try {
      span.end(epochNanos, TimeUnit.NANOSECONDS);
    } finally {
      closeScope();
    }
  }

  public void updateSpanName(String name) {
    span.updateName(name);
  }

  /**
   * Strings, booleans, whole and decimal numbers keep their type; any other value is set as its
   * text. A null value is ignored.
   */
  public void setSpanAttribute(String key, Object value) {
    if (value instanceof String) {
      span.setAttribute(key, (String) value);
    } else if (value instanceof Boolean) {
      span.setAttribute(key, (Boolean) value);
    } else if (value instanceof Double || value instanceof Float) {
      span.setAttribute(key, ((Number) value).doubleValue());
    } else if (value instanceof Number) {
      span.setAttribute(key, ((Number) value).longValue());
    } else if (value != null) {
      span.setAttribute(key, value.toString());
    }
  }

  private void closeScope() {
    ended = true;
    if (scope != null) {
      scope.close();
    }
  }
}
