package com.valbevan.fusionreactor.capi.license;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

/**
 * The license as the user configured it: the key is the {@code license.key} setting, never one made up here, and
 * the cloud flag the {@code cloud} setting.
 */
public class License implements ILicense {

    private final IConfiguration configuration;

    public License(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getLicenseKey() {
        final String key = configuration.getStringValueOrDefault("license.key", null);
        return key == null || key.isEmpty() ? null : key;
    }

    @Override
    public boolean isCloud() {
        return configuration.getBooleanValueOrDefault("cloud", false);
    }
}
