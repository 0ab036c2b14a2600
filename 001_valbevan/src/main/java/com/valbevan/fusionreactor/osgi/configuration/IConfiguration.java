package com.valbevan.fusionreactor.osgi.configuration;

/**
 * The agent's settings, as the plugin reads them. Each lookup falls back to the default passed when the
 * setting is absent.
 */
public interface IConfiguration {

    /**
     * @param key          the setting name
     * @param defaultValue returned when the setting is absent
     * @return the setting's value, or defaultValue
     */
    String getStringValueOrDefault(String key, String defaultValue);

    /**
     * @param key          the setting name
     * @param defaultValue returned when the setting is absent
     * @return the setting parsed as a boolean, or defaultValue
     */
    boolean getBooleanValueOrDefault(String key, boolean defaultValue);
}
