package com.valbevan.fusionreactor.toolkit;

/**
 * Facts about the running Java version.
 */
public class JavaUtils {
    /**
     * The major version of the running Java: "1.8" gives 8, "17" gives 17.
     */
    public static final int JAVA_VERSION = parseVersion(System.getProperty("java.specification.version", "1.0"));

    static int parseVersion(String spec) {
        try {
            if (spec.startsWith("1.")) {
                return Integer.parseInt(spec.substring(2));
            }
            int dot = spec.indexOf('.');
            return Integer.parseInt(dot < 0 ? spec : spec.substring(0, dot));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isAtLeastJava8() {
        return JAVA_VERSION >= 8;
    }
}
