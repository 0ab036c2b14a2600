package com.valbevan.fusionreactor.capi.http;

/**
 * Builds and executes HTTP requests.
 */
public interface IHttpFetcherService {

    /**
     * @param url the address the request goes to
     * @return a builder for a request to url
     */
    IHttpRequestBuilder builder(String url);

    /**
     * Sends the request and reads the response status.
     *
     * @param request the request to send
     * @return the response; close it when done
     * @throws HttpException when the request cannot be sent
     */
    IHttpResponse execute(IHttpRequest request) throws HttpException;
}
