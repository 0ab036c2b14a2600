package com.valbevan.fusionreactor.capi.http;

import java.net.URL;

/**
 * A request built by {@link IHttpRequestBuilder}.
 */
public interface IHttpRequest {

    /**
     * @return the address the request goes to
     */
    URL url();

    /**
     * @return the entity given to the builder, or null
     */
    Object entity();
}
