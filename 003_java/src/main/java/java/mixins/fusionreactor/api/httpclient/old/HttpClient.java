/*
 * Adds `$fr$getCookies` to commons-httpclient's HttpClient, returning the cookies of its state as
 * Object[] so callers need no commons types. The mappings pair the proxy state and cookie classes
 * with the real HttpState and Cookie.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
		value = "org/apache/commons/httpclient/HttpClient",
		interfaceType = HttpClient.IFRHttpClient.class,
		systemKey = "fr.mixin.httpclient")
public class HttpClient {
    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpClient$Proxy$HttpState", newName = "org/apache/commons/httpclient/HttpState"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpClient$Proxy$Cookie", newName = "org/apache/commons/httpclient/Cookie")
    })
    public Object[] $fr$getCookies() {
        // The state's cookie array is returned directly without a copy, which works because a
        // Proxy$Cookie[] is assignable to Object[].
        return getState().getCookies();
    }

    public interface IFRHttpClient {
        Object[] $fr$getCookies();
    }

    /** these are basically references to actual resources, we simply present as stand-in types to make API calls work **/
    private static class Proxy$HttpState
    {
        public Proxy$Cookie[] getCookies()
        {
            return null;
        }
    }

    private static class Proxy$Cookie {}

    /**
     * Returns null here, and `$fr$getCookies` calls `getCookies` on its result.
     */
    public Proxy$HttpState getState() { return null;}

}
