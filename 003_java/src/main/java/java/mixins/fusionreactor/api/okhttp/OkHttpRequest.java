/*
 * Reads a request's headers, URI, URL and body content type, returning them as plain Java types or
 * Object. It also carries an added injection context field. Each Proxy$ class is paired by a
 * mapping with the OkHttp type that the request or body method returns. IFRRequest also exposes
 * the request's own method().
 */
package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Set;

@ClassMatcher(value = {"okhttp3/Request"}, interfaceType = OkHttpRequest.IFRRequest.class, systemKey = "fr.mixin.okhttp")
public class OkHttpRequest {
    public Proxy$RequestBody body() {
        return null;
    }

    public class Proxy$RequestBody {
        public Proxy$MediaType contentType() {
            return null;
        }
    }

    public class Proxy$MediaType {
    }

    // A request without a body, such as a GET, has no content type.
    @MixinMethod(mappings = {
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$RequestBody",
                    newName = "okhttp3/RequestBody"),
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$MediaType",
                    newName = "okhttp3/MediaType")
    })
    public Object $fr$getContentType() {
        Proxy$RequestBody body = this.body();
        return body == null ? null : body.contentType();
    }

    // Declares only names and values, the two calls that $fr$headerNames and $fr$headerValues
    // make.
    public class Proxy$Headers {
        public Set<String> names() {
            return null;
        }

        public List<String> values(String name) {
            return null;
        }
    }

    public Proxy$Headers headers() {
        return null;
    }

    public class Proxy$HttpUrl {
        public URI uri() {
            return null;
        }

        public URL url() {
            return null;
        }
    }

    @MixinMethod(mappings = {@Mapping(
            oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$Headers",
            newName = "okhttp3/Headers")

    })

    public Set<String> $fr$headerNames() {
        // Returns the header names as OkHttp gives them. There is no null check on headers().
        return this.headers().names();
    }

    @MixinMethod(mappings = {@Mapping(
            oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$Headers",
            newName = "okhttp3/Headers")

    })
    public List<String> $fr$headerValues(String name) {
        // Returns every value for the name, in order. A name that is absent gives an empty list.
        return this.headers().values(name);
    }

    public Proxy$HttpUrl url() {
        return null;
    }

    @MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$HttpUrl", newName = "okhttp3/HttpUrl")})
    public URI $fr$getUri() {
        // Unlike $fr$getUrl, this catches nothing, so any exception from url() or uri() reaches
        // the caller.
        return this.url().uri();
    }

    @MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$HttpUrl", newName = "okhttp3/HttpUrl")})
    public URL $fr$getUrl() {
        // Any Throwable from url() or from the conversion is swallowed and returned as null, so a
        // caller cannot tell a failure from a missing URL.
        try {
            return this.url().url();
        } catch (Throwable t) {
            return null;
        }
    }

    // Null until $fr$setInjectionContext runs. After that it holds the object that was passed,
    // returned unchanged by the getter.
    @FieldMixin
    public Object $fr$injectionContext;

    @MixinMethod
    public void $fr$setInjectionContext(Object context) {
        $fr$injectionContext = context;
    }

    @MixinMethod
    public Object $fr$getInjectionContext() {
        return $fr$injectionContext;
    }

    public interface IFRRequest {
        List<String> $fr$headerValues(String name);

        Set<String> $fr$headerNames();

        String method();

        URI $fr$getUri();

        URL $fr$getUrl();

        void $fr$setInjectionContext(Object context);

        Object $fr$getInjectionContext();
    }
}
