/*
 * Declares a getter tied to the ownerComponent field of the matched class, returned as a bare
 * Object, and pairs it in one interface with the class's own getFunctionName.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

@ClassMatcher(value = {"lucee/runtime/type/UDFImpl"}, interfaceType = LuceeUDFImplMixin.IFRLuceeUDFImplMixin.class, systemKey = "fr.mixin.lucee.component")
public class LuceeUDFImplMixin {
    @DynamicFieldGetter("ownerComponent")
    public Object $fr$getComponent() {
        return null;
    }

    public interface IFRLuceeUDFImplMixin {
        String getFunctionName();

        Object $fr$getComponent();
    }
}
