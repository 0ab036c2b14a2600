/*
 * Posts one context item per call to the backend as a JSON document, with no JSON library. post
 * reads the endpoint and proxy settings on every call, serialises the item with writeJson, sends
 * it through the HTTP service and turns any status outside 200 to 299 into an IOException.
 * writeJson recurses through maps, collections and arrays, and hands keys and other text to
 * writeString for quoting and escaping.
 */
package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts context items as JSON, {@code {"type": ..., "tags": {...}, "item": {...}}}, to the backend that the
 * {@code contextstore.endpoint} setting names.
 */
public class ContextStore implements IContextStore {

    private final IConfiguration configuration;
    private final IHttpFetcherService httpService;

    public ContextStore(final IConfiguration configuration, final IHttpFetcherService httpService) {
        this.configuration = configuration;
        this.httpService = httpService;
    }

    @Override
    public void post(final String type, final Map<String, Object> item, final Map<String, String> tags) throws HttpException, IOException {
        // The endpoint is read on every call, so a changed setting applies to the next post; an
        // absent or empty one fails before any JSON is built or any request is sent.
        final String endpoint = configuration.getStringValueOrDefault("contextstore.endpoint", null);
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IOException("no contextstore.endpoint in the settings");
        }
        // A LinkedHashMap keeps the keys in insertion order, so the document always begins with
        // type, then tags, then item.
        final Map<String, Object> document = new LinkedHashMap<>();
        document.put("type", type);
        document.put("tags", tags);
        document.put("item", item);
        final StringBuilder json = new StringBuilder();
        writeJson(json, document);

        final IHttpRequestBuilder builder = httpService.builder(endpoint)
                .withMethod(IHttpRequestBuilder.Method.POST)
                .withEntity(json.toString().getBytes(StandardCharsets.UTF_8))
                .withContentType("application/json; charset=UTF-8");
        // The proxy is used only when the setting is present and parses as true; an absent setting
        // means a direct connection.
        if (configuration.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
            builder.enableProxy();
        }
        // try-with-resources closes the response on every path, including when the status check
        // below throws.
        try (IHttpResponse response = httpService.execute(builder.build())) {
            final int status = response.statusCode();
            // Only 2xx counts as success: 204 passes, while a 301 redirect or a 500 throws an
            // IOException naming the status and the item type.
            if (status < 200 || status > 299) {
                throw new IOException("context store answered " + status + " for " + type);
            }
        }
    }

    /**
     * Dispatch order matters: Boolean and Number are written bare, maps become objects whose keys
     * pass through String.valueOf, so a null key is written as the string "null", and collections
     * and arrays become JSON arrays. Anything else, such as an enum, is quoted through its
     * toString.
     */
    static void writeJson(final StringBuilder out, final Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            // Collections are copied with toArray; arrays, including primitive ones, go through
            // the reflective copy below.
            final Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray() : toArray(value);
            out.append('[');
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeJson(out, values[i]);
            }
            out.append(']');
        } else {
            writeString(out, value.toString());
        }
    }

    /**
     * Array.get boxes each element, so an int[] {1, 2} becomes Integer values and is written as
     * [1,2].
     */
    private static Object[] toArray(final Object array) {
        final Object[] values = new Object[Array.getLength(array)];
        for (int i = 0; i < values.length; i++) {
            values[i] = Array.get(array, i);
        }
        return values;
    }

    private static void writeString(final StringBuilder out, final String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
