/*
 * Adds a transaction slot to Lucee's ComponentImpl and reads two of its existing fields: the
 * component scope, and the call path held in its properties. The @Mapping entries pair the local
 * Proxy$ComponentScope and Proxy$ComponentProperties types with Lucee's ComponentScope and
 * ComponentProperties, so the field reads match Lucee's real types.
 */
package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
    value = "lucee/runtime/ComponentImpl",
    interfaceType = LuceeComponentImplMixin.IFRLuceeComponentImplMixin.class,
    systemKey = "fr.mixin.lucee.component"
)
public class LuceeComponentImplMixin {

    protected Proxy$ComponentScope scope;

    protected Proxy$ComponentProperties properties;

    @FieldMixin
    private ITransaction $fr$transaction;

    @MixinMethod
    public void $fr$setTransaction(ITransaction transaction) {
        // A null argument is ignored, so once a transaction is set, this setter can replace it but
        // can never clear it.
        if (transaction == null) {
            return;
        }
        this.$fr$transaction = transaction;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return this.$fr$transaction;
    }

    @MixinMethod(mappings = @Mapping(
        oldName = "java/mixins/fusionreactor/api/lucee/LuceeComponentImplMixin$Proxy$ComponentScope",
        newName = "lucee/runtime/ComponentScope"
    ))
    public Proxy$ComponentScope $fr$getScope() {
        return this.scope;
    }

    @MixinMethod(mappings = @Mapping(
        oldName = "java/mixins/fusionreactor/api/lucee/LuceeComponentImplMixin$Proxy$ComponentProperties",
        newName = "lucee/runtime/ComponentProperties"
    ))
    public String $fr$getCallPath() {
        // The empty string is the result only when properties is null; a null callPath inside
        // properties is returned as null.
        String callPath = "";
        if (this.properties != null) {
            callPath = this.properties.callPath;
        }
        return callPath;
    }

    /**
     * Mapped to Lucee's ComponentProperties; only its callPath field is read.
     */
    private static class Proxy$ComponentProperties {
        String callPath;
    }

    public interface IFRLuceeComponentImplMixin {
        String $fr$getCallPath();

        void $fr$setTransaction(ITransaction transaction);

        ITransaction $fr$getTransaction();

        Proxy$ComponentScope $fr$getScope();
    }

    /**
     * Mapped to Lucee's ComponentScope, and used only as the return type of $fr$getScope.
     */
    private interface Proxy$ComponentScope {}
}
