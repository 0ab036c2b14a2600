package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

/**
 * The outcome of a shipper's last request: whether it worked, the response status or the error, the
 * size of the entity sent and when it happened.
 */
public class RequestResultHolder {
    private volatile boolean success;
    private volatile int statusCode = -1;
    private volatile Throwable error;
    private volatile int entitySize = -1;
    private volatile long timestamp = -1L;

    private RequestResultHolder() {
    }

    /**
     * @return a holder for which no request has been made yet
     */
    public static RequestResultHolder init() {
        return new RequestResultHolder();
    }

    /**
     * Records a request that got a response.
     */
    public void update(boolean success, int statusCode, int entitySize) {
        record(success, statusCode, null, entitySize);
    }

    /**
     * Records a request that failed before any response.
     */
    public void update(boolean success, Throwable error, int entitySize) {
        record(success, -1, error, entitySize);
    }

    private synchronized void record(boolean success, int statusCode, Throwable error, int entitySize) {
        this.success = success;
        this.statusCode = statusCode;
        this.error = error;
        this.entitySize = entitySize;
        this.timestamp = System.currentTimeMillis();
    }
}
