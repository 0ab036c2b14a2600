package com.valbevan.fusionreactor.osgi.fwh;

/**
 * The license state handed to {@link IFrameworkLicenseCallback}s.
 */
public class License {
    private final boolean cloud;

    public License(final boolean cloud) {
        this.cloud = cloud;
    }

    /**
     * @return true when the license is for the cloud service
     */
    public boolean isCloud() {
        return cloud;
    }
}
