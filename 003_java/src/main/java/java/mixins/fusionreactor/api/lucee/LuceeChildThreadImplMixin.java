/*
 * Adds five fields to Lucee's ChildThreadImpl, each with a getter and a setter. The fields hold a
 * propagated context object, a parent ITransaction, and a description, sub-flavour and property
 * map for a transaction. Each setter stores its argument as given, null included, and each getter
 * returns whatever was last stored. $fr$clearVariables resets all five fields in one call.
 */
package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Map;

@ClassMatcher(
    value = "lucee/runtime/thread/ChildThreadImpl",
    interfaceType = LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl.class,
    systemKey = "fr.mixin.lucee.threadtag"
)
public class LuceeChildThreadImplMixin {

    /**
     * Opaque to this class: it is only stored and returned, never inspected.
     */
    @FieldMixin
    public Object $fr$propagatedContext;

    @FieldMixin
    public ITransaction $fr$parentTxn;

    @FieldMixin
    public String $fr$txnDescription;

    @FieldMixin
    public String $fr$txnSubFlavour;

    /**
     * Holds the caller's own map by reference, so changes made to that map after setting it show
     * through the getter.
     */
    @FieldMixin
    public Map<String , Object> $fr$txnProperties;

    @MixinMethod
    public void $fr$setPropagatedContext(Object context) {
        this.$fr$propagatedContext = context;
    }

    @MixinMethod
    public Object $fr$getPropagatedContext() {
        return this.$fr$propagatedContext;
    }

    @MixinMethod
    public void $fr$setParentTxn(ITransaction txn) {
        this.$fr$parentTxn = txn;
    }

    @MixinMethod
    public ITransaction $fr$getParentTxn() {
        return this.$fr$parentTxn;
    }

    @MixinMethod
    public void $fr$setTxnDescription(String txnDescription) {
        this.$fr$txnDescription = txnDescription;
    }

    @MixinMethod
    public String $fr$getTxnDescription() {
        return this.$fr$txnDescription;
    }

    @MixinMethod
    public void $fr$setTxnSubFlavour(String flavour) {
        this.$fr$txnSubFlavour = flavour;
    }

    @MixinMethod
    public String $fr$getTxnSubFlavour() {
        return this.$fr$txnSubFlavour;
    }

    @MixinMethod
    public void $fr$setTxnProperties(Map<String , Object> props) {
        this.$fr$txnProperties = props;
    }

    @MixinMethod
    public Map<String , Object> $fr$getTxnProperties() {
        return this.$fr$txnProperties;
    }

    @MixinMethod
    public void $fr$clearVariables() {
        // All five fields are nulled together; afterwards every getter returns null until a setter
        // runs again.
        this.$fr$parentTxn = null;
        this.$fr$propagatedContext = null;
        this.$fr$txnDescription = null;
        this.$fr$txnProperties = null;
        this.$fr$txnSubFlavour = null;
    }

    /**
     * Named as the matcher's interface type; pairs each getter with its setter and adds the clear
     * call.
     */
    public interface IFRLuceeChildThreadImpl {

        void $fr$setPropagatedContext(Object context);

        Object $fr$getPropagatedContext();

        void $fr$setParentTxn(ITransaction txn);

        ITransaction $fr$getParentTxn();

        void $fr$setTxnDescription(String descr);

        String $fr$getTxnDescription();

        void $fr$setTxnSubFlavour(String flavour);

        String $fr$getTxnSubFlavour();

        void $fr$setTxnProperties(Map<String , Object> props);

        Map<String , Object> $fr$getTxnProperties();

        void $fr$clearVariables();
    }
}
