package com.valbevan.fusionreactor.capi.http;

import java.io.Closeable;

/**
 * The response to an executed {@link IHttpRequest}.
 */
public interface IHttpResponse extends Closeable {

    /**
     * @return the HTTP status code
     */
    int statusCode();
}
