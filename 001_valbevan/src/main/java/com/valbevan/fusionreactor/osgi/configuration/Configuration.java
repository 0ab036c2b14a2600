package com.valbevan.fusionreactor.osgi.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's settings, read from a properties file. The file is the {@value #SETTINGS_RESOURCE} resource that ships
 * in the agent jar, or the file named by the {@value #SETTINGS_PROPERTY} system property when that is set.
 */
public class Configuration implements IConfiguration {

    /**
     * The system property that names a settings file to read in place of the one in the agent jar.
     */
    public static final String SETTINGS_PROPERTY = "fr.settings";

    /**
     * The settings file that ships in the agent jar.
     */
    public static final String SETTINGS_RESOURCE = "/com/valbevan/fusionreactor/osgi/configuration/settings.properties";

    private final Properties settings;

    public Configuration(final Properties settings) {
        this.settings = settings;
    }

    /**
     * @return the settings from the file named by {@value #SETTINGS_PROPERTY}, else from the agent jar
     * @throws IOException when the named file cannot be read
     */
    public static Configuration load() throws IOException {
        final Properties settings = new Properties();
        final String path = System.getProperty(SETTINGS_PROPERTY);
        try (InputStream in = path != null ? new FileInputStream(path) : Configuration.class.getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in != null) {
                settings.load(in);
            }
        }
        return new Configuration(settings);
    }

    @Override
    public String getStringValueOrDefault(final String key, final String defaultValue) {
        final String value = settings.getProperty(key);
        return value != null ? value.trim() : defaultValue;
    }

    @Override
    public boolean getBooleanValueOrDefault(final String key, final boolean defaultValue) {
        final String value = settings.getProperty(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }
}
