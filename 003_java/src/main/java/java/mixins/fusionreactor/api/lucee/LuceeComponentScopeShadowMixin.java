/*
 * Looks up a variable by plain name in the shadow map of Lucee's ComponentScopeShadow. The keys of
 * that map are Lucee Collection$Key objects, which are mapped from Proxy$CollectionKey.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Iterator;
import java.util.Map;

@ClassMatcher(
    value = "lucee/runtime/ComponentScopeShadow",
    interfaceType = LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin.class,
    systemKey = "fr.mixin.lucee.component"
)
public class LuceeComponentScopeShadowMixin {

    protected Map<Proxy$CollectionKey , Object> shadow;

    @MixinMethod(mappings = @Mapping(
        oldName = "java/mixins/fusionreactor/api/lucee/LuceeComponentScopeShadowMixin$Proxy$CollectionKey",
        newName = "lucee/runtime/type/Collection$Key"
    ))
    public Object $fr$getVariable(String key) {
        // A missing shadow map returns null, the same result as a name that is not found.
        if (shadow == null) {
            return null;
        }

        // A linear scan over every key: only keys that are LuceeKeyImplMixin are compared, by
        // case-sensitive equals on getString(), and the first match wins. With a key named count,
        // asking for Count returns null; a null argument never matches.
        for (Iterator<Proxy$CollectionKey> iterator = shadow.keySet().iterator() ; iterator.hasNext() ; ) {
            Proxy$CollectionKey collectionKey = iterator.next();
            if (collectionKey instanceof LuceeKeyImplMixin) {
                String keyName = ((LuceeKeyImplMixin) collectionKey).getString();
                if (keyName != null && keyName.equals(key)) {
                    // A matching key that holds a null value also returns null, which cannot be
                    // told apart from no match.
                    return shadow.get(collectionKey);
                }
            }
        }
        return null;
    }

    public interface IFRLuceeComponentScopeShadowMixin {
        Object $fr$getVariable(String key);
    }

    private static class Proxy$CollectionKey {}
}
