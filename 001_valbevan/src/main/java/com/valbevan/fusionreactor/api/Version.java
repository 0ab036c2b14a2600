/*
 * Loads version.properties once, in the constructor, and answers both getters from it, giving
 * "unknown" for any absent key.
 */
package com.valbevan.fusionreactor.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's version, from the version.properties resource that the build fills in.
 */
public class Version implements IVersion {

    private final Properties properties = new Properties();

    public Version() {
        // With no leading slash the resource is looked up in this class's package; a missing or
        // unreadable resource leaves the properties empty.
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // no version known
        }
    }

    @Override
    public String getVersion() {
        return properties.getProperty("version", "unknown");
    }

    @Override
    public String getBuildString() {
        return properties.getProperty("build", "unknown");
    }
}
