/*
 * Builds a WebRequest transaction with the property names and value types a web request carries,
 * runs the three attribute writers in turn on one protobuf span builder, and checks the short keys
 * nested under "properties" as well as the top-level semantic keys. The status code, stored as an
 * Integer, comes back as the string "404" in properties and as the integer 404 under
 * http.status_code, so each writer converts types its own way.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.datapack;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.utils.ImplementedTransactionFlavour;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.Span;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebRequestAttributeNamesTest {

    /**
     * A key that appears twice keeps its later value.
     */
    private static Map<String, AnyValue> byKey(List<KeyValue> keyValues) {
        Map<String, AnyValue> values = new HashMap<>();
        keyValues.forEach(kv -> values.put(kv.getKey(), kv.getValue()));
        return values;
    }

    @Test
    void webRequestPropertiesUnderTheNamesAndTypesTheGrizzlyPointCutWritesReachTheSpan() {
        BaseTransaction txn = new BaseTransaction(1L, "1", 1L, "WebRequest", true);
        txn.setPropertyUnsafe("Request/Method", "GET");
        txn.setPropertyUnsafe("Url", "http://127.0.0.1/hello/world");
        txn.setPropertyUnsafe("QueryString", "a=1");
        // An Integer, which the HTTP attributes accept because they test for Number and widen it
        // to long.
        txn.setPropertyUnsafe("StatusCode", 404);
        txn.setPropertyUnsafe("ContentType", "text/plain");
        // a long, as Grizzly keeps it
        txn.setPropertyUnsafe("Response/ContentLength", 11L);
        txn.setPropertyUnsafe("Request/TemplatedRoute", "/hello/{name}");
        txn.setPropertyUnsafe("Request/PathParameters", Collections.singletonMap("name", "world"));

        Span.Builder span = Span.newBuilder();
        DefaultAttributes.addPropertyAttributes(txn, span, false);
        DefaultAttributes.addDetailedSpanAttributes(txn, span);
        // Resolved through the flavour table, WebRequest runs the HTTP server attributes, which
        // write http.route, http.url and http.status_code.
        ImplementedTransactionFlavour.addSemanticAttributes(txn, span);

        Map<String, AnyValue> attributes = byKey(span.getAttributesList());
        // Property attributes sit together in one kvlist under "properties", so they are unpacked
        // a second time.
        Map<String, AnyValue> properties = byKey(attributes.get("properties").getKvlistValue().getValuesList());
        assertEquals("http://127.0.0.1/hello/world", properties.get("url").getStringValue());
        assertEquals("404", properties.get("s").getStringValue());
        assertEquals("a=1", properties.get("q").getStringValue());
        assertEquals(11L, properties.get("rcl").getIntValue());
        assertEquals("text/plain", attributes.get("ct").getStringValue());
        assertEquals("http://127.0.0.1/hello/world", attributes.get("http.url").getStringValue());
        assertEquals(404L, attributes.get("http.status_code").getIntValue());
        assertEquals("/hello/{name}", attributes.get("http.route").getStringValue());
        assertEquals("world", byKey(attributes.get("http.route.parameters").getKvlistValue().getValuesList()).get("name").getStringValue());
    }
}
