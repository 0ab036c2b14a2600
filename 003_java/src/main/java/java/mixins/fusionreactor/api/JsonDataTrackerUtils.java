/*
 * Static entry points that forward JSON request and response bodies to the registered tracker,
 * doing nothing when none is registered, and test whether a content type names JSON.
 */
package java.mixins.fusionreactor.api;

import java.management.fusionreactor.IJsonDataTracker;
import java.management.fusionreactor.Management;

public class JsonDataTrackerUtils { 
    
    public static void trackJsonInput(Object obj, String contentType, Object phc) {
        try {
            IJsonDataTracker tracker = Management.getJsonDataTracker();
            if (tracker != null) {
                tracker.trackJsonInput(obj, contentType, phc);
            }
        } catch (Throwable t) {
            // Any failure in the tracker is caught and only debug-logged, so it never reaches the
            // instrumented caller.
            MixinUtils.debugLogError("JsonDataTrackerUtils.trackJsonInput",
                    t);
        }
    }
    
    public static void trackJsonOutput(Object obj, String contentType, Object phc) {
        try {
            IJsonDataTracker tracker = Management.getJsonDataTracker();
            if (tracker != null) {
                tracker.trackJsonOutput(obj, contentType, phc);
            }
        } catch (Throwable t) {
            MixinUtils.debugLogError("JsonDataTrackerUtils.trackJsonOutput",
                    t);
        }
    }
    
    public static boolean isCorrectType(String ct) {
        if (ct == null) {
            return false;
        }
        // Leading whitespace is trimmed and the match is a case-sensitive prefix, so
        // "application/json; charset=UTF-8" passes.
        ct = ct.trim();
        return ct.startsWith("application/json") || ct.startsWith("application/smile");
    }

}
