/*
 * Adds a cookie accessor to the two Apache HttpClient classes named in the ClassMatcher, one
 * synchronous and one async, exposed through IFRInternalHttpClient. It reads the `cookieStore`
 * field, whose proxy type the mapping pairs with the real CookieStore.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

@ClassMatcher(
        value = {"org/apache/http/impl/client/InternalHttpClient",
                "org/apache/http/impl/nio/client/InternalHttpAsyncClient"},
        interfaceType = InternalHttpClient.IFRInternalHttpClient.class,
        systemKey = "fr.mixin.httpclient")
public class InternalHttpClient {

    // The mapping pairs the proxy interface with `org/apache/http/client/CookieStore`, so
    // `cookieStore.getCookies()` is resolved against the real store type.
    @MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/InternalHttpClient$Proxy$CookieStore", newName = "org/apache/http/client/CookieStore"))
    public List<Object> $fr$getCookies()
    {
        // With no cookie store this returns an empty list, not null, so callers never need a null
        // check.
        if(cookieStore != null)
        {
            // This copies into a new ArrayList, so adding to or removing from the result does not
            // change the store's own list.
            return new ArrayList<>(cookieStore.getCookies());
        }
        return new ArrayList<>();
    }

    public interface IFRInternalHttpClient
    {
        List<Object> $fr$getCookies();
    }

    private interface Proxy$CookieStore
    {
        List<Object> getCookies();
    }

    // This field is typed as the proxy interface, and only its `getCookies` is used above.
    private Proxy$CookieStore cookieStore;

}
