package com.valbevan.fusionreactor.capi.license;

/**
 * Identifies this run of the agent to the backend.
 */
public interface ISessionProvider {

    /**
     * @return an id that is new on each start of the agent
     */
    String getSessionId();

    /**
     * @return the id of this agent installation
     */
    String getClientId();
}
