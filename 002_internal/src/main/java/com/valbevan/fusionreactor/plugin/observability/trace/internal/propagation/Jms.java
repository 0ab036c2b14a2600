package com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.ArrayList;

public class Jms {
  /**
   * Writes the value as a message property. A null message is skipped and failures are ignored, so
   * injection never breaks the send.
   */
  public static final TextMapSetter<IFRJmsMessage> SETTER = (message, key, value) -> {
    try {
      if (message != null) {
        message.injectPropagation(key, value);
      }
    } catch (Throwable e) {
      // ignore
    }
  };

  /**
   * A null message or a failure gives no keys and a null value, so nothing is extracted.
   */
  public static final TextMapGetter<IFRJmsMessage> GETTER = new TextMapGetter<IFRJmsMessage>() {
    @Override
    public Iterable<String> keys(IFRJmsMessage message) {
      try {
        if (message != null && message.getPropertyNames() != null) {
          return message.getPropertyNames();
        }
      } catch (Throwable e) {
        // ignore
      }
      return new ArrayList<>();
    }

    @Override
    public String get(IFRJmsMessage message, String key) {
      try {
        if (message == null) {
          return null;
        }
        Object value = message.getObjectProperty(key);
        return value == null ? null : value.toString();
      } catch (Throwable e) {
        return null;
      }
    }
  };
}
