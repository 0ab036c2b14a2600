/*
 * Reads a response's body bytes, content type, protocol and headers, returning them as byte
 * arrays, plain collections or Object. All of it is reached through IFRResponse alongside the
 * response's own code(). Each Proxy$ type is paired by a mapping with an OkHttp or Okio type. Body
 * bytes come from a peeked copy of the source, so the response body can still be read after this
 * call.
 */
package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.List;
import java.util.Set;

@ClassMatcher(
        value = {"okhttp3/Response"},
        interfaceType = OkHttpResponse.IFRResponse.class,
        systemKey = "fr.mixin.okhttp")
public class OkHttpResponse {
    public Proxy$ResponseBody body() {
        return null;
    }


    public class Proxy$ResponseBody {
        public Proxy$BufferedSource source() {
            return null;
        }

        public Proxy$MediaType contentType() {
            return null;
        }
    }

    public class Proxy$MediaType {
    }

    public class Proxy$Buffer {
    }

    @MixinMethod(mappings = {
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$ResponseBody",
                    newName = "okhttp3/ResponseBody"),
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$Buffer",
                    newName = "okio/Buffer"),
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$BufferedSource",
                    newName = "okio/BufferedSource")
    })
    public byte[] $fr$getContent() {
        // There is no null check, so a response whose body() is null makes this throw
        // NullPointerException.
        Proxy$BufferedSource bufferedSource = this.body().source();
        // peek reads ahead without consuming the response body
        Proxy$BufferedSource sourceCopy = bufferedSource.peek();
        // readByteArray loads the whole body into memory, byte for byte.
        return sourceCopy.readByteArray();
    }

    // Declares only peek and readByteArray, the two source calls that $fr$getContent makes.
    public interface Proxy$BufferedSource {
        Proxy$BufferedSource peek();

        byte[] readByteArray();
    }

    @MixinMethod(mappings = {
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$ResponseBody",
                    newName = "okhttp3/ResponseBody"),
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$MediaType",
                    newName = "okhttp3/MediaType")
    })

    public Object $fr$getContentType() {
        // Returns null when the body declares no content type. It throws NullPointerException when
        // body() itself is null.
        return this.body().contentType();
    }

    @MixinMethod(mappings = {@Mapping(
            oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$Headers",
            newName = "okhttp3/Headers")

    })

    public Set<String> $fr$headerNames() {
        // Returns the set of header names as OkHttp gives them. There is no null check on
        // headers().
        return this.headers().names();
    }


    @MixinMethod(mappings = {@Mapping(
            oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$Headers",
            newName = "okhttp3/Headers")

    })
    public List<String> $fr$headerValues(String name) {
        // Returns every value for the given name, in order. A name the response lacks gives an
        // empty list.
        return this.headers().values(name);
    }

    public Proxy$Headers headers() {
        return null;
    }

    public class Proxy$Headers {
        public Set<String> names() {
            return null;
        }

        public List<String> values(String name) {
            return null;
        }
    }

    @MixinMethod(mappings = {@Mapping(
            oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$Protocol",
            newName = "okhttp3/Protocol")
    })
    public Object $fr$protocol() {
        // Returns the protocol constant as an Object, for example HTTP_1_1, whose toString is
        // "http/1.1".
        return this.protocol();
    }

    public class Proxy$Protocol {
    }

    public Proxy$Protocol protocol() {
        return null;
    }


    // Pairs the added methods with the response's own code(), so callers can get the status and
    // body details through one type.
    public interface IFRResponse {
        byte[] $fr$getContent();

        Object $fr$getContentType();

        int code();

        Object $fr$protocol();

        Set<String> $fr$headerNames();

        List<String> $fr$headerValues(String name);
    }
}
