package com.valbevan.fusionreactor.capi.http;

import java.io.IOException;
import java.util.Map;

/**
 * Builds an {@link IHttpRequest}.
 */
public interface IHttpRequestBuilder {

    /**
     * The HTTP methods a request can use.
     */
    enum Method {
        GET, POST
    }

    IHttpRequestBuilder withHeader(String name, String value);

    IHttpRequestBuilder withHeaders(Map<String, String> headers);

    IHttpRequestBuilder withMethod(Method method);

    /**
     * Marks the entity as compressed; it is sent with the encoding given to {@link #withEncoding(String)}.
     */
    IHttpRequestBuilder withCompression();

    IHttpRequestBuilder withEncoding(String encoding);

    IHttpRequestBuilder withEntity(byte[] entity);

    IHttpRequestBuilder withContentType(String contentType);

    /**
     * Sends the request through the proxy named in the settings.
     */
    IHttpRequestBuilder enableProxy();

    /**
     * @return the request
     * @throws IOException when the url is malformed
     */
    IHttpRequest build() throws IOException;
}
