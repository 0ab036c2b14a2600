/*
 * Adds a transaction slot and a parent-context slot to Lucee's Http, Http4 and Http41 tag classes,
 * and declares read-only getters for the tag's request attributes. Each abstract @FieldGetter
 * method names a field of the matched tag and returns its value as the declared Java type.
 * $fr$ILuceeHTTPMixin gathers the two slots and every getter under one interface.
 */
package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
    value = {"lucee/runtime/tag/Http", "lucee/runtime/tag/Http4", "lucee/runtime/tag/Http41"},
    interfaceType = LuceeHTTPMixin.$fr$ILuceeHTTPMixin.class,
    systemKey = "fr.mixin.lucee.http"
)
public abstract class LuceeHTTPMixin {

    @FieldMixin
    private ITransaction $fr$transaction;

    // Opaque context object: it is only stored and returned, never inspected.
    @FieldMixin
    private Object $fr$parentContext;

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return this.$fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(ITransaction transaction) {
        // Unlike the component mixin's setter, this one stores null, so passing null clears the
        // slot.
        this.$fr$transaction = transaction;
    }

    @MixinMethod
    public Object $fr$getParentContext() {
        return this.$fr$parentContext;
    }

    @MixinMethod
    public void $fr$setParentContext(Object parentContext) {
        this.$fr$parentContext = parentContext;
    }

    @FieldGetter("url")
    public abstract String $fr$getUrl();

    // Reads the method field as a raw short code; no mapping of codes to names happens here.
    @FieldGetter("method")
    public abstract short $fr$getMethod();

    @FieldGetter("charset")
    public abstract String $fr$getCharset();

    @FieldGetter("compression")
    public abstract boolean $fr$getCompression();

    // port and proxyport come back as raw ints, as they are stored on the tag.
    @FieldGetter("port")
    public abstract int $fr$getPort();

    @FieldGetter("proxyserver")
    public abstract String $fr$getProxyServer();

    @FieldGetter("proxyport")
    public abstract int $fr$getProxyPort();

    @FieldGetter("redirect")
    public abstract boolean $fr$getRedirect();

    @FieldGetter("resolveurl")
    public abstract boolean $fr$getResolveUrl();

    @FieldGetter("throwonerror")
    public abstract boolean $fr$getThrowOnError();

    // fieldType types the timeout field as Lucee's TimeSpan, and the getter returns it as Object,
    // so the interface needs no Lucee type.
    @FieldGetter(value = "timeout", fieldType = "lucee/runtime/type/dt/TimeSpan")
    public abstract Object $fr$getTimeout();

    @FieldGetter("useragent")
    public abstract String $fr$getUseragent();

    @FieldGetter("username")
    public abstract String $fr$getUsername();

    @FieldGetter("result")
    public abstract String $fr$getResult();

    // Reads the field named getAsBinary, which is held as a short.
    @FieldGetter("getAsBinary")
    public abstract short $fr$getAsBinary();

    public interface $fr$ILuceeHTTPMixin {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        String $fr$getUrl();

        short $fr$getMethod();

        String $fr$getCharset();

        boolean $fr$getCompression();

        int $fr$getPort();

        String $fr$getProxyServer();

        int $fr$getProxyPort();

        boolean $fr$getRedirect();

        boolean $fr$getResolveUrl();

        boolean $fr$getThrowOnError();

        Object $fr$getTimeout();

        String $fr$getUseragent();

        String $fr$getUsername();

        String $fr$getResult();

        short $fr$getAsBinary();

        void $fr$setParentContext(Object parentContext);

        Object $fr$getParentContext();
    }
}
