package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The application server the agent runs in.
 */
public interface IServer {

    /**
     * @return the server, {@link Server#UNKNOWN} when it is not recognised
     */
    Server getServer();

    /**
     * @return the server's version, or null when unknown
     */
    String getVersion();
}
