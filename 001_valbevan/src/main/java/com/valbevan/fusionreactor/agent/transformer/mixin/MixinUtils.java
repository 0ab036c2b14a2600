package com.valbevan.fusionreactor.agent.transformer.mixin;

/**
 * Agent-side switch of the mixin weaver.
 */
public class MixinUtils {
    /**
     * True while the 003 templates are woven. The system property fr.mixin set to false switches every mixin off, as
     * each template's systemKey does for that template; {@link MixinWeaver} clears it when it finds no templates, so
     * pointcuts that rely on woven members stay off too.
     */
    public static boolean MIXIN_ENABLED = !"false".equals(System.getProperty("fr.mixin"));

    /**
     * Debug log of the weaver, through the boot API's mixin log (printed when _FR_DEBUG is set).
     */
    static void debug(String msg) {
        java.mixins.fusionreactor.api.MixinUtils.debugLogInfo(msg);
    }
}
