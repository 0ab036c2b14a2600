/*
 * Provides startup flags read from system properties and debug logging helpers that write to the
 * registered logger, or to standard error when none is set.
 */
package java.mixins.fusionreactor.api;

import java.management.fusionreactor.IFRLog;
import java.management.fusionreactor.Management;
import java.util.logging.Level;

public class MixinUtils {
    
    static public final boolean FR_DEBUG = System.getProperty("_FR_DEBUG") != null;
    
    public static int JVM_JAVA_VERSION;
    static {
        try {
            // A class file version such as "52.0" is truncated to 52; isJava7 then checks for at
            // least 51.
            JVM_JAVA_VERSION = (int)Float.parseFloat(System.getProperty("java.class.version")); 
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            JVM_JAVA_VERSION = 49; //1.5
        }
    }
    
    static public boolean isJava7() {
    	return JVM_JAVA_VERSION >= 51;
    }
    
    /**
     * Logs nothing unless _FR_DEBUG is set; JDBCUtils calls this during class loading, possibly
     * before any logger is registered.
     */
    static public void debugLogInfo(String msg) {
        if (FR_DEBUG) {
            IFRLog log = Management.getLogger();
            if (log == null) {
                System.err.println("FusionReactor Mixin INFO: " + msg);
            } else {
                log.log("pointcuts", Level.INFO, msg, null);
            }
        }
    }

    static public void debugLogError(String msg, Throwable t) {
        if (FR_DEBUG) {
            IFRLog log = Management.getLogger();
            if (log == null) {
                System.err.println("FusionReactor Mixin ERROR: " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            } else {
                log.log("pointcuts", Level.SEVERE, msg, t);
            }
        }
    }

    public static final boolean OBFUSCATE_SEMANTIC_ATTRIBUTES = Boolean.getBoolean("fr.observability.trace.attributes.semantics.obfuscation.enabled");

    /**
     * True only when frnopointcuts is unset, either frmanagementjarinsystemclassloader is set or
     * frnomanagementjarinbootstrapclassloader is unset, and fr.observability.trace.enabled is
     * absent or "true" in any case.
     */
    public static final boolean TRACE_ENABLED =
            System.getProperty("frnopointcuts") == null &&
                    (System.getProperty("frmanagementjarinsystemclassloader") != null ||
                            System.getProperty("frnomanagementjarinbootstrapclassloader") == null) &&
                    Boolean.parseBoolean(System.getProperty("fr.observability.trace.enabled", "true"));
}
