package com.valbevan.fusionreactor.agent.utils;

import java.management.fusionreactor.IFRLog;
import java.management.fusionreactor.Management;
import java.util.logging.Level;

/**
 * Reads the invocation array that woven code hands to an advice: 0 pointcut class name, 1 this (null if static),
 * 2 method name, 3 descriptor, 4 argument values, 5 properties, 6 owning Class, 7 access, 8 exit opcode, 9 returned
 * value or thrown Throwable. Also logs for the pointcuts.
 */
public class PointCutUtil {
    public static final String LOG_CATEGORY = "pointcuts";

    public static Object getTarget(Object[] args) {
        return args[1];
    }

    public static String getMethodName(Object[] args) {
        return (String) args[2];
    }

    public static Object getMethodArguments(Object[] args) {
        return args[4];
    }

    public static Object getMethodArgument(Object[] args, int index) {
        return ((Object[]) args[4])[index];
    }

    public static Object getReturnedValue(Object[] args) {
        return args[9];
    }

    public static void logException(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    public static void debugLog(String message) {
        log(Level.FINE, message, null);
    }

    public static void debugLogException(Throwable t) {
        debugLogException(t == null ? null : t.toString(), t);
    }

    public static void debugLogException(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    private static void log(Level level, String message, Throwable t) {
        IFRLog log = Management.getLogger();
        if (log != null) {
            log.log(LOG_CATEGORY, level, message, t);
        }
    }
}
