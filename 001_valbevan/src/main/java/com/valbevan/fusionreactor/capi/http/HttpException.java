package com.valbevan.fusionreactor.capi.http;

/**
 * Thrown when an HTTP request cannot be made.
 */
public class HttpException extends Exception {

    public HttpException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
