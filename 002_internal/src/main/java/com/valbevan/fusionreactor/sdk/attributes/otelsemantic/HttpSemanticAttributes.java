package com.valbevan.fusionreactor.sdk.attributes.otelsemantic;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.Span;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.addAttribute;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils.getTxnPropString;
import static com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer.OBFUSCATE_ATTRIBUTES;

/**
 * HTTP attributes of web request and HTTP client spans. The request and response headers named in
 * the configuration become attributes too, e.g. header "X-Request-Id" gives
 * "http.request.header.x_request_id".
 */
public class HttpSemanticAttributes {

    private static volatile Set<String> requestHeaderNames = Collections.emptySet();
    private static volatile Set<String> responseHeaderNames = Collections.emptySet();

    /**
     * @param headerNames comma separated header names; blanks and empty entries are ignored
     */
    public static void updateRequestHeaderNames(String headerNames) {
        requestHeaderNames = parseHeaderNames(headerNames);
    }

    public static void updateResponseHeaderNames(String headerNames) {
        responseHeaderNames = parseHeaderNames(headerNames);
    }

    /**
     * A web request (server) span: the method comes from the request, the route template and its path parameters
     * from the matched resource.
     */
    public static void addHttpServerSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        addAttribute(spanBuilder, "http.method", getTxnPropString(txn, "Request/Method"));
        addAttribute(spanBuilder, "http.route", getTxnPropString(txn, "Request/TemplatedRoute"));
        if (!OBFUSCATE_ATTRIBUTES) {
            addAttribute(spanBuilder, "http.route.parameters", txn.getPropertyUnsafe("Request/PathParameters"));
        }
        addHttpSemanticAttributes(txn, spanBuilder);
    }

    /**
     * An HTTP client span: the method is the transaction's sub-flavour.
     */
    public static void addHttpClientSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        addAttribute(spanBuilder, "http.method", txn.getSubFlavour());
        addHttpSemanticAttributes(txn, spanBuilder);
    }

    private static void addHttpSemanticAttributes(final BaseTransaction txn, Span.Builder spanBuilder) {
        if (!OBFUSCATE_ATTRIBUTES) {
            addAttribute(spanBuilder, "http.url", getTxnPropString(txn, "Url"));
        }
        Object statusCode = txn.getPropertyUnsafe("StatusCode");
        if (statusCode instanceof Number) {
            addAttribute(spanBuilder, "http.status_code", ((Number) statusCode).longValue());
        }
        addHeaders(txn, spanBuilder, requestHeaderNames, "Request/Header/", "http.request.header.");
        addHeaders(txn, spanBuilder, responseHeaderNames, "Response/Header/", "http.response.header.");
    }

    private static void addHeaders(BaseTransaction txn, Span.Builder spanBuilder, Set<String> names, String propertyPrefix, String attributePrefix) {
        for (String name : names) {
            // header names are case-insensitive: a configured name finds the stored one whatever its case
            for (String key : txn.getPropertyNames()) {
                String value = key.equalsIgnoreCase(propertyPrefix + name) ? getTxnPropString(txn, key) : null;
                if (value != null) {
                    addAttribute(spanBuilder, attributePrefix + name.toLowerCase(Locale.ROOT).replace('-', '_'), Collections.singletonList(value));
                }
            }
        }
    }

    private static Set<String> parseHeaderNames(String headerNames) {
        Set<String> names = new LinkedHashSet<>();
        if (headerNames != null) {
            for (String name : headerNames.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return Collections.unmodifiableSet(names);
    }
}
