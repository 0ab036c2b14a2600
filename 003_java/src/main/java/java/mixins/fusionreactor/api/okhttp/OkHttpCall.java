/*
 * Adds three pieces of state to objects that implement the matched call type: a transaction, a
 * parent context and an async flag, each with a getter and setter. It also reads the call's
 * request and that request's body. The transaction and context are typed as Object and IFRCall
 * exposes them the same way. They stay null, and the flag stays false, until a setter runs.
 * Nothing here clears them.
 */
package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        implementz = "okhttp3/Call",
        packageRestraint = "okhttp3/",
        systemKey = "fr.mixin.okhttp",
        interfaceType = OkHttpCall.IFRCall.class)
public class OkHttpCall {
    public Proxy$Request request() {
        return null;
    }
    public class Proxy$Request {
        public Proxy$RequestBody body() {
            return null;
        }
    }
    public class Proxy$RequestBody {}

    @MixinMethod(mappings = {
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpCall$Proxy$Request",
                    newName = "okhttp3/Request"),
            @Mapping(
                    oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpCall$Proxy$RequestBody",
                    newName = "okhttp3/RequestBody")
    })
    public Object $fr$requestBody() {
        // Returns null for a request that has no body. There is no null check, so a null request()
        // throws NullPointerException.
        return request().body();
    }

    @FieldMixin
    public Object $fr$txn;

    @MixinMethod
    public Object $fr$getTxn() {
        return $fr$txn;
    }

    @MixinMethod
    public void $fr$setTxn(Object txn) {
        $fr$txn = txn;
    }

    /**
     * Kept apart from $fr$txn, so the two can be set and read independently of each other.
     */
    @FieldMixin
    public Object $fr$parentContext;

    @MixinMethod
    public Object $fr$getParentContext() {
        return $fr$parentContext;
    }

    @MixinMethod
    public void $fr$setParentContext(Object context) {
        $fr$parentContext = context;
    }

    @MixinMethod(mappings =       {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpCall$Proxy$Request",  newName = "okhttp3/Request")}      )
    public Object $fr$getRequest() {
        // Returns the call's request as an Object, after mapping Proxy$Request to okhttp3/Request.
        return request();
    }

    /**
     * Starts false, so a call on which $fr$setIsAsync is never used reads as not async.
     */
    @FieldMixin
    public boolean $fr$isAsyncCall = false;

    @MixinMethod
    public void $fr$setIsAsync(boolean isAsync) {
        $fr$isAsyncCall = isAsync;
    }

    @MixinMethod
    public boolean $fr$isAsyncCall()
    {
        return $fr$isAsyncCall;
    }



    public interface IFRCall {
        Object $fr$requestBody();

        Object $fr$getTxn();
        void $fr$setTxn(Object txn);
        Object $fr$getParentContext();
        void $fr$setParentContext(Object context);

        Object $fr$getRequest();
        void $fr$setIsAsync(boolean isAsync);
        boolean $fr$isAsyncCall();
    }
}
