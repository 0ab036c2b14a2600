package com.valbevan.fusionreactor.capi.license;

/**
 * The license the agent runs under.
 */
public interface ILicense {

    /**
     * @return the license key the user configured, or null when none is configured
     */
    String getLicenseKey();

    /**
     * @return true when the agent reports to the cloud service
     */
    boolean isCloud();
}
