package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.ArrayValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.common.v1.KeyValueList;
import io.opentelemetry.proto.trace.v1.Span;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This contains a set of utility methods to extract attributes and data from transaction and thread data,
 * and to convert values into {@link KeyValue} attributes that can be added to a {@link Span}.
 */
public class AttributesUtils {

  /**
   * Read once at class load. Longer strings are cut to this many characters plus "...", so a 1500
   * character value becomes 1024 + 3 = 1027 characters.
   */
  private static final int limit = Integer.getInteger("fr.observability.trace.value.limit", 1024);
  /**
   * Get a list of {@link Throwable} that are associated with this transaction. This is the trapped
   * throwable followed by its chain of causes ({@link Throwable#getCause()}).
   *
   * @param txn the transaction to verify
   *
   * @return the list of throwables captured for the transaction
   */
  public static List<Throwable> getThrowables(BaseTransaction txn) {
    // With no trapped throwable the result is an empty list, never null.
    List<Throwable> throwables = new ArrayList<>();
    Throwable currentThrowable = txn.getTrappedThrowable();

    if (currentThrowable == null) {
      return throwables;
    }

    // The trapped throwable comes first, then each cause outward.
    while (currentThrowable != null) {
      throwables.add(currentThrowable);
      currentThrowable = currentThrowable.getCause();
    }
    return throwables;
  }

  /**
   * Turn a {@link MemorySnapshot} into a map that represents a set of attributes
   *
   * @param ms the memory snapshot to add
   *
   * @return the map of attributes that represent the snapshot
   */
  public static Map<String, Object> memSnapshotToMap(MemorySnapshot ms) {
    // LinkedHashMap keeps these keys in insertion order when the map is converted to a key/value
    // list.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("free", ms.getFree());
    map.put("max", ms.getMax());
    map.put("used", ms.getUsed());
    map.put("usedp", ms.getUsedPercent());
    map.put("tot", ms.getTotal());
    return map;
  }

  public static String trim(String source) {
    if (source == null) {
      return null;
    }

    // Strings at or under the limit are returned as the same instance.
    if (limit >= source.length()) {
      return source;
    }

    return source.substring(0, limit) + "...";
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, Object value) {
    // A null value omits the attribute entirely rather than adding an empty one.
    if (value == null) {
      return;
    }

    // Any Object goes through getAnyValue, so Strings passed as Object are trimmed too.
    spanBuilder.addAttributes(createAttribute(key, value));
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, String value) {
    if (value == null) {
      return;
    }
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    // Trimmed to the configured limit.
    keyValue.setValue(AnyValue.newBuilder().setStringValue(trim(value)));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, int value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    // OTLP int values are 64-bit, so int and long share setIntValue.
    keyValue.setValue(AnyValue.newBuilder().setIntValue(value));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, Integer value) {
    if (value == null) {
      return;
    }
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setIntValue(value));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, long value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setIntValue(value));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, Long value) {
    if (value == null) {
      return;
    }
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setIntValue(value));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, boolean value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setBoolValue(value));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, Boolean value) {
    if (value == null) {
      return;
    }
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setBoolValue(value));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addAttribute(Span.Builder spanBuilder, String key, List<String> value) {
    if (value == null) {
      return;
    }
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);

    ArrayValue.Builder listValue = ArrayValue.newBuilder();
    for (String listElement : value) {
      // A null element becomes an empty AnyValue so positions in the array are kept. Elements are
      // not trimmed.
      listValue.addValues(listElement != null ?
          AnyValue.newBuilder().setStringValue(listElement) :
          AnyValue.newBuilder());
    }
    keyValue.setValue(AnyValue.newBuilder().setArrayValue(listValue));
    spanBuilder.addAttributes(keyValue.build());
  }

  public static void addPropertyToMap(Map<String, Object> properties, String key, Object value) {
    if (value != null) {
      properties.put(key, value);
    }
  }

  /**
   * Create a {@link KeyValue} from an {@link Object} attribute
   *
   * @param key   the key for this attribute
   * @param value the value that should be used for this attribute
   *
   * @return the created {@link KeyValue}
   */
  public static KeyValue createAttribute(String key, Object value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(getAnyValue(value));
    return keyValue.build();
  }

  /**
   * Create a {@link KeyValue} from a list of {@link Throwable} attributes
   *
   * @param key   the key for this attribute
   * @param value the value that should be used for this attribute
   *
   * @return the created {@link KeyValue}
   */
  public static KeyValue createAttribute(String key, List<Throwable> value) {

    // The list must not be null. Each throwable becomes a key/value list with message, type and
    // stack, and each frame has keys mn, cn, sf, ln and n.
    AnyValue.Builder attributeValue = AnyValue.newBuilder();

    ArrayValue.Builder arrayValue = ArrayValue.newBuilder();

    for (Throwable t : value) {
      AnyValue.Builder throwableValue = AnyValue.newBuilder();

      KeyValueList.Builder throwableAsMap = KeyValueList.newBuilder();
      // A null message resolves to the String overload and becomes an empty value. Non-null
      // messages are trimmed.
      throwableAsMap.addValues(createAttribute("message", t.getMessage()));
      throwableAsMap.addValues(createAttribute("type", t.getClass().getName()));

      AnyValue.Builder stackTraceAttributeValue = AnyValue.newBuilder();
      ArrayValue.Builder stackTraceArrayValue = ArrayValue.newBuilder();

      for (StackTraceElement el : t.getStackTrace()) {
        AnyValue.Builder stackTraceElementValue = AnyValue.newBuilder();
        KeyValueList.Builder stackTraceElementAsMap = KeyValueList.newBuilder();
        stackTraceElementAsMap.addValues(createAttribute("mn", el.getMethodName()));
        stackTraceElementAsMap.addValues(createAttribute("cn", el.getClassName()));
        stackTraceElementAsMap.addValues(createAttribute("sf", el.getFileName()));
        // StackTraceElement reports a negative line number when it is unknown or the method is
        // native.
        stackTraceElementAsMap.addValues(createAttribute("ln", el.getLineNumber()));
        stackTraceElementAsMap.addValues(createAttribute("n", el.isNativeMethod()));
        stackTraceElementValue.setKvlistValue(stackTraceElementAsMap);
        stackTraceArrayValue.addValues(stackTraceElementValue);
      }

      stackTraceAttributeValue.setArrayValue(stackTraceArrayValue);

      // Stack frames are not limited in count.
      throwableAsMap.addValues(KeyValue.newBuilder().setKey("stack").setValue(stackTraceAttributeValue));
      throwableValue.setKvlistValue(throwableAsMap);
      arrayValue.addValues(throwableValue);
    }

    attributeValue.setArrayValue(arrayValue);

    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(attributeValue);
    return keyValue.build();
  }

  /**
   * Create a {@link KeyValue} from a {@link String} attribute
   *
   * @param key   the key for this attribute
   * @param value the value that should be used for this attribute
   *
   * @return the created {@link KeyValue}
   */
  public static KeyValue createAttribute(String key, String value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    // Null gives an empty AnyValue, so the key is still present.
    keyValue.setValue(value == null ?
        AnyValue.newBuilder().build() :
        AnyValue.newBuilder().setStringValue(trim(value)).build());
    return keyValue.build();
  }

  /**
   * Create a {@link KeyValue} from a {@link Long} attribute
   *
   * @param key   the key for this attribute
   * @param value the value that should be used for this attribute
   *
   * @return the created {@link KeyValue}
   */
  public static KeyValue createAttribute(String key, Long value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(value == null ?
        AnyValue.newBuilder().build() :
        AnyValue.newBuilder().setIntValue(value).build());
    return keyValue.build();
  }

  /**
   * Create a {@link KeyValue} from an int attribute
   *
   * @param key   the key for this attribute
   * @param value the value that should be used for this attribute
   *
   * @return the created {@link KeyValue}
   */
  public static KeyValue createAttribute(String key, int value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setIntValue(value));
    return keyValue.build();
  }

  /**
   * Create a {@link KeyValue} from a boolean attribute
   *
   * @param key   the key for this attribute
   * @param value the value that should be used for this attribute
   *
   * @return the created {@link KeyValue}
   */
  public static KeyValue createAttribute(String key, boolean value) {
    KeyValue.Builder keyValue = KeyValue.newBuilder();
    keyValue.setKey(key);
    keyValue.setValue(AnyValue.newBuilder().setBoolValue(value));
    return keyValue.build();
  }

  /**
   * Parse the passed object and convert to an {@link AnyValue}
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static AnyValue getAnyValue(Object value) {
    // Types other than String, Number, Boolean, List and Map also give an empty AnyValue.
    AnyValue.Builder anyValue = AnyValue.newBuilder();
    if (value == null) {
      return anyValue.build();
    }

    if (value instanceof String) {
      anyValue.setStringValue(trim((String) value));
    } else if (value instanceof Number) {
      if (value instanceof Double) {
        anyValue.setDoubleValue((Double) value);
      } else if (value instanceof Float) {
        // Float is widened to double.
        anyValue.setDoubleValue((Float) value);
      } else {
        // Other Number types go through longValue, so a fractional part is dropped. For example, a
        // BigDecimal of 2.7 becomes 2.
        anyValue.setIntValue(((Number) value).longValue());
      }
    } else if (value instanceof Boolean) {
      anyValue.setBoolValue((Boolean) value);
    } else if (value instanceof List) {
      ArrayValue.Builder arrayValue = ArrayValue.newBuilder();
      ((List) value).forEach(e -> arrayValue.addValues(getAnyValue(e)));
      anyValue.setArrayValue(arrayValue);
    } else if (value instanceof Map) {
      KeyValueList.Builder keyValueList = KeyValueList.newBuilder();

      for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) ((Map) value).entrySet()) {
        // Map keys are cast to String, so maps must use String keys. A null key is replaced by a
        // fixed placeholder name.
        keyValueList.addValues(createAttribute(entry.getKey() != null ?
            (String) entry.getKey() : "FusionReactor_KEY_IS_NULL", entry.getValue()));
      }

      anyValue.setKvlistValue(keyValueList);
    }
    return anyValue.build();
  }

  /**
   * Get an attribute that is a string value from a transaction element
   *
   * @param transaction  the transaction to extract from
   * @param propertyPath the path for the property
   *
   * @return the created string value, or null if not present
   */
  public static String getTxnPropString(BaseTransaction transaction, String propertyPath) {
    Object prop = transaction.getPropertyUnsafe(propertyPath);
    // Any stored type is accepted and rendered through toString.
    return prop == null ? null : prop.toString();
  }

  /**
   * Get an attribute that is a string value from a transaction element
   *
   * @param transaction  the transaction to extract from
   * @param propertyPath the path for the property
   * @param secure       true to load from secure properties
   *
   * @return the string value, or null if not present
   */
  public static String getTxnPropString(BaseTransaction transaction, String propertyPath, boolean secure) {
    // Secure properties are read from a separate store from normal ones.
    Object prop = secure ? transaction.getSecurePropertyUnsafe(propertyPath) :
        transaction.getPropertyUnsafe(propertyPath);
    return prop == null ? null : prop.toString();
  }

  /**
   * Get an attribute that is a int value from a transaction element
   *
   * @param transaction  the transaction to extract from
   * @param propertyPath the path for the property
   *
   * @return the int value, or null if not present
   */
  public static Integer getTxnPropInt(BaseTransaction transaction, String propertyPath) {
    Object prop = transaction.getPropertyUnsafe(propertyPath);
    // The stored value must be an Integer. The cast does not convert other number types.
    return prop != null ? (Integer) prop : null;
  }

  /**
   * Get an attribute that is a long value from a transaction element
   *
   * @param transaction  the transaction to extract from
   * @param propertyPath the path for the property
   *
   * @return the long value, or null if not present
   */
  public static Long getTxnPropLong(BaseTransaction transaction, String propertyPath) {
    Object prop = transaction.getPropertyUnsafe(propertyPath);
    // The stored value must be a Long. An Integer stored here is not widened.
    return prop != null ? (Long) prop : null;
  }

  /**
   * Get an attribute that is a string value from a transaction internal element
   *
   * @param transaction the transaction to extract from
   * @param property    the property
   *
   * @return the string value, or null if not present
   */
  public static String getTxnInternalPropString(BaseTransaction transaction, String property) {
    Object prop = transaction.getInternalProperty(property);
    // The stored internal value must be a String.
    return prop != null ? (String) prop : null;
  }

  /**
   * Get an attribute that is a long value from a transaction internal element
   *
   * @param transaction the transaction to extract from
   * @param property    the property
   *
   * @return the long value, or null if not present
   */
  public static Long getTxnInternalPropLong(BaseTransaction transaction, String property) {
    Object prop = transaction.getInternalProperty(property);
    // The stored internal value must be a Long.
    return prop != null ? (Long) prop : null;
  }

  /**
   * Get an attribute that is a int value from a transaction internal element
   *
   * @param transaction the transaction to extract from
   * @param property    the property
   *
   * @return the int value, or null if not present
   */
  public static Integer getTxnInternalPropInt(BaseTransaction transaction, String property) {
    Object prop = transaction.getInternalProperty(property);
    // The stored internal value must be an Integer.
    return prop != null ? (Integer) prop : null;
  }
}
