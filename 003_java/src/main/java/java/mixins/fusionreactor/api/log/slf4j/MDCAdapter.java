/*
 * Matches any class that implements SLF4J's MDCAdapter inside the logback or slf4j packages, and
 * declares its put(key, val) method for callers.
 */
package java.mixins.fusionreactor.api.log.slf4j;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(
    implementz = "org/slf4j/spi/MDCAdapter",
    packageRestraint = { "ch/qos/logback/", "org/slf4j/" },
    systemKey = "fr.mixin.logs"
)
public interface MDCAdapter {
    void put(String key, String val);
}
