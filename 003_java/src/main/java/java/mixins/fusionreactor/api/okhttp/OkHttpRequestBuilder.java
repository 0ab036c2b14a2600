/*
 * Lets callers add a header to the matched request builder through IFROkHttpRequestBuilder,
 * without naming the OkHttp builder type. $fr$addHeader calls the builder's addHeader and drops
 * the builder that call returns. Headers are added in place on the same builder, so repeated calls
 * for one name add further values.
 */
package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        value = {"okhttp3/Request$Builder"},
        interfaceType = OkHttpRequestBuilder.IFROkHttpRequestBuilder.class,
        systemKey = "fr.mixin.okhttp")
public class OkHttpRequestBuilder {
    public Proxy$RequestBuilder addHeader(String name, String value) {return null;}

    @MixinMethod(mappings =       {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequestBuilder$Proxy$RequestBuilder",  newName = "okhttp3/Request$Builder")}      )
    public void $fr$addHeader(String name, String value) {
        addHeader(name, value);
    }

    public interface IFROkHttpRequestBuilder {
        void $fr$addHeader(String name, String value);
    }

    // The mapping on $fr$addHeader pairs this class with okhttp3/Request$Builder. Nothing here
    // creates an instance of it.
    private static class Proxy$RequestBuilder {}
}
