/*
 * Matches Lucee's StructImpl and reads its map field through an abstract @FieldGetter method.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.util.Map;

@ClassMatcher(
    value = "lucee/runtime/type/StructImpl",
    interfaceType = LuceeStructImplMixin.IFRLuceeStructImplMixin.class,
    systemKey = "fr.mixin.lucee.component"
)
public abstract class LuceeStructImplMixin {

    /**
     * Returns a raw Map, so the types of its keys and values are unchecked for whoever calls it.
     */
    @FieldGetter("map")
    public abstract Map $fr$getMap();

    public interface IFRLuceeStructImplMixin {
        Map $fr$getMap();
    }
}
