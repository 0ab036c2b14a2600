/*
 * Builds and sends HTTP requests where only the reply's status code matters. A caller gets a
 * Builder from builder(url), sets method, headers, body and flags, and build() freezes them into
 * an immutable Request. execute() opens the connection, writes the body, reads the status, drains
 * the body and returns a response holding only that status. The configuration is consulted on
 * every proxied execute rather than cached here. I/O failures surface as HttpException.
 */
package com.valbevan.fusionreactor.capi.http;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An {@link IHttpFetcherService} on {@link HttpURLConnection}. A request goes through a proxy only when the builder
 * enabled it: the {@code fr.http.proxy.host} and {@code fr.http.proxy.port} settings, or, without a host, the JVM's
 * own proxy settings. Otherwise it goes direct.
 */
public class HttpFetcherService implements IHttpFetcherService {

    /**
     * Milliseconds: 10 seconds to connect and 30 seconds for each read of the reply.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private final IConfiguration configuration;

    public HttpFetcherService(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public IHttpRequestBuilder builder(final String url) {
        return new Builder(url);
    }

    @Override
    public IHttpResponse execute(final IHttpRequest request) throws HttpException {
        // Only requests from this service's builder are accepted; any other IHttpRequest fails
        // this cast with an unwrapped ClassCastException.
        final Request r = (Request) request;
        try {
            // Without enableProxy, Proxy.NO_PROXY bypasses even the JVM-wide proxy settings.
            final HttpURLConnection connection = (HttpURLConnection) (r.proxy ? openThroughProxy(r.url) : r.url.openConnection(Proxy.NO_PROXY));
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(r.method.name());
            for (Map.Entry<String, String> header : r.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the custom headers, so it replaces a Content-Type given through
            // withHeader.
            if (r.contentType != null) {
                connection.setRequestProperty("Content-Type", r.contentType);
            }
            // Sent only when withCompression and withEncoding were both called; the entity bytes
            // are written as given, not compressed here.
            if (r.compressed && r.encoding != null) {
                connection.setRequestProperty("Content-Encoding", r.encoding);
            }
            if (r.entity != null) {
                connection.setDoOutput(true);
                // Sends a Content-Length equal to the entity size and streams the bytes instead of
                // buffering them.
                connection.setFixedLengthStreamingMode(r.entity.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(r.entity);
                }
            }
            final int status = connection.getResponseCode();
            // The body is read to the end so that the connection can be reused.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                // getErrorStream returns null when the server sent no body.
                if (in != null) {
                    final byte[] buffer = new byte[4096];
                    while (in.read(buffer) >= 0) {
                        // discard
                    }
                }
            }
            // 4xx and 5xx replies are returned rather than thrown, so callers must check the
            // status themselves.
            return new IHttpResponse() {
                @Override
                public int statusCode() {
                    return status;
                }

                @Override
                public void close() {
                    // the body was read and closed above
                }
            };
        } catch (IOException e) {
            // Covers timeouts, refused connections and write or read failures; a non-numeric proxy
            // port throws NumberFormatException, which is not caught here.
            throw new HttpException("request to " + r.url + " failed", e);
        }
    }

    private URLConnection openThroughProxy(final URL url) throws IOException {
        // A missing or empty host falls back to url.openConnection(), which uses the JVM's default
        // proxy selection.
        final String host = configuration.getStringValueOrDefault("fr.http.proxy.host", null);
        if (host == null || host.isEmpty()) {
            return url.openConnection();
        }
        // A host configured with no port connects on port 80.
        final int port = Integer.parseInt(configuration.getStringValueOrDefault("fr.http.proxy.port", "80"));
        return url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
    }

    private static final class Builder implements IHttpRequestBuilder {
        private final String url;
        /**
         * Insertion-ordered; setting a name again replaces its value but keeps its first position.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Method method = Method.GET;
        private boolean compressed;
        private String encoding;
        private byte[] entity;
        private String contentType;
        private boolean proxy;

        Builder(final String url) {
            this.url = url;
        }

        @Override
        public IHttpRequestBuilder withHeader(final String name, final String value) {
            headers.put(name, value);
            return this;
        }

        @Override
        public IHttpRequestBuilder withHeaders(final Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        @Override
        public IHttpRequestBuilder withMethod(final Method method) {
            this.method = method;
            return this;
        }

        @Override
        public IHttpRequestBuilder withCompression() {
            this.compressed = true;
            return this;
        }

        @Override
        public IHttpRequestBuilder withEncoding(final String encoding) {
            this.encoding = encoding;
            return this;
        }

        @Override
        public IHttpRequestBuilder withEntity(final byte[] entity) {
            this.entity = entity;
            return this;
        }

        @Override
        public IHttpRequestBuilder withContentType(final String contentType) {
            this.contentType = contentType;
            return this;
        }

        @Override
        public IHttpRequestBuilder enableProxy() {
            this.proxy = true;
            return this;
        }

        @Override
        public IHttpRequest build() throws IOException {
            // A malformed url throws MalformedURLException, an IOException, from build rather than
            // execute; the headers are copied, so later builder calls do not change this request.
            return new Request(new URL(url), method, Collections.unmodifiableMap(new LinkedHashMap<>(headers)), compressed, encoding,
                    entity, contentType, proxy);
        }
    }

    private static final class Request implements IHttpRequest {
        final URL url;
        final IHttpRequestBuilder.Method method;
        final Map<String, String> headers;
        final boolean compressed;
        final String encoding;
        final byte[] entity;
        final String contentType;
        final boolean proxy;

        Request(final URL url, final IHttpRequestBuilder.Method method, final Map<String, String> headers, final boolean compressed,
                final String encoding, final byte[] entity, final String contentType, final boolean proxy) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.compressed = compressed;
            this.encoding = encoding;
            this.entity = entity;
            this.contentType = contentType;
            this.proxy = proxy;
        }

        @Override
        public URL url() {
            return url;
        }

        @Override
        public Object entity() {
            // The raw byte array, or null when no entity was set.
            return entity;
        }
    }
}
