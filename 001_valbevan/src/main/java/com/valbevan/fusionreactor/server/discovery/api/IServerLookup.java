package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Finds the application server the agent runs in.
 */
public interface IServerLookup {

    IServer getServer();
}
