package com.valbevan.fusionreactor.api;

/**
 * The agent's own version.
 */
public interface IVersion {

    /**
     * @return the version, for example 1.0.0
     */
    String getVersion();

    /**
     * @return the build the version was made by
     */
    String getBuildString();
}
