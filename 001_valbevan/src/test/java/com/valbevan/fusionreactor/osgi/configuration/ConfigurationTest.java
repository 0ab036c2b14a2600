/*
 * Checks Configuration.load. Without the system property, the shipped settings apply. When the
 * property names a file, that file replaces them. Any key the file lacks returns the caller's
 * default.
 */
package com.valbevan.fusionreactor.osgi.configuration;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationTest {

    /**
     * The file named by the system property replaces the shipped one; a setting it lacks takes the default passed.
     */
    @Test
    void namedFileWinsAndAbsentSettingsFallBack() throws Exception {
        assertFalse(Configuration.load().getBooleanValueOrDefault("cloud", true), "shipped settings");
        final File file = File.createTempFile("settings", ".properties");
        // The trailing space after "app" and the upper-case "TRUE" check that values are trimmed
        // and that booleans parse case-insensitively.
        Files.write(file.toPath(), "name = app \ncloud=TRUE\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty(Configuration.SETTINGS_PROPERTY, file.getPath());
        try {
            final IConfiguration configuration = Configuration.load();
            assertEquals("app", configuration.getStringValueOrDefault("name", "x"));
            assertTrue(configuration.getBooleanValueOrDefault("cloud", false));
            // A key absent from the file, with a null default, yields null.
            assertNull(configuration.getStringValueOrDefault("hostname", null));
            // The proxy key is not in the file, so both reads return the default passed, whatever
            // the shipped settings hold.
            assertEquals("none", configuration.getStringValueOrDefault("fr.http.proxy.enabled", "none"));
            assertTrue(configuration.getBooleanValueOrDefault("fr.http.proxy.enabled", true));
        } finally {
            // The property is cleared in finally, so later loads fall back to the shipped settings
            // again.
            System.clearProperty(Configuration.SETTINGS_PROPERTY);
            file.delete();
        }
    }
}
