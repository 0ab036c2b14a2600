/*
 * Matches Lucee's KeyImpl so that its getString() can be called; the scope-shadow lookup casts
 * keys to this type to compare them by name.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(
    value = "lucee/runtime/type/KeyImpl",
    systemKey = "fr.mixin.lucee.collection"
)
public interface LuceeKeyImplMixin {
    String getString();
}
