package com.valbevan.fusionreactor.agent.utils;

/**
 * Conversions between the internal (slash) and external (dotted) forms of class names.
 */
public class ClassUtil {
    /**
     * @param internalName a name such as "java/lang/String"
     * @return the external name, such as "java.lang.String"
     */
    public static String getExternalName(String internalName) {
        return internalName.replace('/', '.');
    }

    /**
     * @param externalName a name such as "java.lang.String"
     * @return the internal name, such as "java/lang/String"
     */
    public static String getInternalName(String externalName) {
        return externalName.replace('.', '/');
    }
}
