/*
 * Exposes a response's headers as a string map and reports whether its body is a reactive-streams
 * Publisher. Both are reached through IFRMicronautHttpResponse alongside the response's own
 * code(). Headers are flattened the same way as on the request side.
 */
package java.mixins.fusionreactor.api.micronaut;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ClassMatcher(
        implementz = "io/micronaut/http/HttpResponse",
        packageRestraint = "io/micronaut/",
        systemKey = "fr.mixin.micronaut",
        interfaceType = MicronautHttpResponse.IFRMicronautHttpResponse.class)
public class MicronautHttpResponse<T> {
    public Proxy$HttpHeaders getHeaders() {return null;}
    public T body() {return null;}

    @MixinMethod(mappings =       {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpResponse$Proxy$HttpHeaders",  newName = "io/micronaut/http/HttpHeaders")}      )
    public Map<String, String> $fr$getHeaderMap() {
        Map<String, String> headersMap = new HashMap<>();
        Proxy$HttpHeaders headers = getHeaders();
        Set<String> headerNames = headers.names();
        for(String header : headerNames) {
            Collection<?> values = headers.getAll(header);
            headersMap.put(header, Arrays.toString(values.toArray()));
        }
        return headersMap;
    }

    @MixinMethod(mappings =       {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpResponse$Proxy$Publisher",  newName = "org/reactivestreams/Publisher")}      )
    public boolean $fr$bodyIsPublisherInstance() {
        // A null body gives false, because instanceof is false for null. The mapping pairs
        // Proxy$Publisher with org/reactivestreams/Publisher.
        Object body = body();
        return body instanceof Proxy$Publisher;
    }

    public interface IFRMicronautHttpResponse {
        int code();
        Map<String, String> $fr$getHeaderMap();
        boolean $fr$bodyIsPublisherInstance();
    }

    public interface Proxy$HttpHeaders {
        Set<String> names();
        List<Object> getAll(CharSequence name);
    }
    public interface Proxy$Publisher {
    }

}
