/*
 * Adds per-request state to classes that implement the matched HTTP request type: a transaction, a
 * start time and a response throwable, each with a plain getter and setter. It also exposes the
 * request method and headers as String and Map values. Each mapping annotation pairs a Proxy$ type
 * name with the Micronaut type that getMethod or getHeaders returns. Callers reach all of it
 * through IFRMicronautHttpRequest, whose getUri is the request's own method.
 */
package java.mixins.fusionreactor.api.micronaut;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ClassMatcher(
        implementz = "io/micronaut/http/HttpRequest",
        packageRestraint = "io/micronaut",
        systemKey = "fr.mixin.micronaut",
        interfaceType = MicronautHttpRequest.IFRMicronautHttpRequest.class)
public class MicronautHttpRequest {
    public Proxy$HttpMethod getMethod() {return null;}
    public Proxy$HttpHeaders getHeaders() {return null;}

    @FieldMixin
    public Throwable $fr$responseThrowable;
    @FieldMixin
    public Object $fr$transaction;
    /**
     * Reads 0 until $fr$setStartTime runs, and the transaction and throwable fields read null
     * until they are set.
     */
    @FieldMixin
    public long $fr$startTime;

    @MixinMethod
    public void $fr$setStartTime(long starttime) {
        $fr$startTime = starttime;
    }
    @MixinMethod
    public long $fr$getStartTime() {
        return $fr$startTime;
    }

    @MixinMethod
    public Object $fr$getTransaction() {
        return $fr$transaction;
    }
    @MixinMethod
    public void $fr$setTransaction(Object transaction) {
        $fr$transaction = transaction;
    }

    @MixinMethod(mappings =       {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpRequest$Proxy$HttpMethod",  newName = "io/micronaut/http/HttpMethod")}      )
    public String $fr$getMethod() {
        // Returns the enum constant's name, such as GET for a GET request. There is no null check,
        // so a null getMethod result throws NullPointerException.
        return getMethod().name();
    }
    @MixinMethod(mappings =       {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpRequest$Proxy$HttpHeaders",  newName = "io/micronaut/http/HttpHeaders")}      )
    public Map<String, String> $fr$getHeaderMap() {
        Map<String, String> headersMap = new HashMap<>();
        Proxy$HttpHeaders headers  = getHeaders();
        Set<String> headerNames = headers.names();
        for(String header : headerNames) {
            Collection<?> values = headers.getAll(header);
            headersMap.put(header, Arrays.toString(values.toArray()));
        }
        return headersMap;
    }

    @MixinMethod
    public void $fr$setResponseThrowable(Throwable throwable) {
        $fr$responseThrowable = throwable;
    }
    @MixinMethod
    public Throwable $fr$getResponseThrowable() {
        return $fr$responseThrowable;
    }





    public enum Proxy$HttpMethod {
    }
    public interface Proxy$HttpHeaders {

        Set<String> names();
        List<Object> getAll(CharSequence name);
    }
    public interface IFRMicronautHttpRequest {
        Object $fr$getTransaction();
        void $fr$setTransaction(Object transaction);
        URI getUri();
        String $fr$getMethod();
        Map<String, String> $fr$getHeaderMap();

        void $fr$setStartTime(long time);
        long $fr$getStartTime();

        void $fr$setResponseThrowable(Throwable throwable);
        Throwable $fr$getResponseThrowable();

    }
}
