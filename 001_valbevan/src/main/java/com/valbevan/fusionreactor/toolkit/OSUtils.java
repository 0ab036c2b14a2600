package com.valbevan.fusionreactor.toolkit;

import java.util.Locale;

/**
 * Facts about the operating system the agent runs on.
 */
public final class OSUtils {

    private OSUtils() {
    }

    /**
     * @return true when the os.name system property names Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
