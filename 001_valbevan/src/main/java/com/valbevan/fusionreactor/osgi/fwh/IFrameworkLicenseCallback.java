package com.valbevan.fusionreactor.osgi.fwh;

/**
 * Registered as a service by components that follow license changes.
 */
public interface IFrameworkLicenseCallback {

    /**
     * @param oldLicense the license before the change
     * @param newLicense the license now in force
     */
    void licenseChanged(License oldLicense, License newLicense);
}
