package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

/**
 * A shipper of telemetry, as described on the agent's status page.
 */
public interface ITelemetryShipper {
    boolean isEnabled();

    String getEndpoint();

    int getRequestQueueSize();

    /**
     * @return the collection interval in ms, or -1 when data is not collected on a schedule
     */
    long getCollectRate();

    long getShipRate();

    String getCompression();

    int getStatusPagePriority();

    RequestResultHolder getRequestResultHolder();
}
