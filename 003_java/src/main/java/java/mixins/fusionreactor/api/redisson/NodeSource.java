/*
 * Adds a transaction field and accessor methods to Redisson's NodeSource so that other mixins can
 * attach a transaction to the node a command targets and read that node's address, port and
 * database. Every lookup goes from the entry field to its client, and then to the client's address
 * or config. Each Proxy class is renamed to a Redisson type by the mappings on the method that
 * uses it, so calls such as entry.getClient() bind to that type. Callers should check
 * $fr$isAddressAvailable before asking for the address or database, because both lookups
 * dereference entry directly.
 */
package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;
import java.net.InetSocketAddress;

@ClassMatcher(
        value = "org/redisson/connection/NodeSource",
        interfaceType = NodeSource.INodeSource.class,
        systemKey = "fr.mixin.redisson"
)
public class NodeSource {
    /**
     * The node's entry is the only path to the client. $fr$getClientAddress and $fr$getDatabase
     * read it without a null check, so they throw when it is unset.
     */
    protected Proxy$1 entry = null;

    /**
     * Holds the transaction set by $fr$setTransaction. RedisExecutor's $fr$processFuture reads it
     * back through INodeSource to decide whether to record connection details.
     */
    @FieldMixin
    public ITransaction $fr$transaction;

    @MixinMethod
    public String $fr$getAddress() {
        InetSocketAddress addr = $fr$getClientAddress();
        // A client that has no address yet gives none, as $fr$getPort does.
        if(addr == null) {
            return null;
        }

        // getHostString returns the hostname or the literal address without a reverse lookup. In
        // the other branch, toString gives the combined host/address:port text, so the port is
        // then part of the string.
        if(MixinUtils.isJava7()) {
            return addr.getHostString();
        } else {
            return addr.toString();
        }
    }

    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/NodeSource$Proxy$1", newName = "org/redisson/connection/MasterSlaveEntry"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/NodeSource$Proxy$2", newName = "org/redisson/client/RedisClient")
    })
    public InetSocketAddress $fr$getClientAddress() {
        return this.entry.getClient().getAddr();
    }

    @MixinMethod
    public int $fr$getPort() {
        // The port is reported only when isJava7 holds. Otherwise -1 is returned, the same value
        // as for a missing address, so -1 always means "no port".
        if(MixinUtils.isJava7()) {
            InetSocketAddress address = $fr$getClientAddress();

            if(address == null) {
                return -1;
            }

            return address.getPort();
        } else {
            return -1;
        }
    }

    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/NodeSource$Proxy$1", newName = "org/redisson/connection/MasterSlaveEntry"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/NodeSource$Proxy$2", newName = "org/redisson/client/RedisClient"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/NodeSource$Proxy$3", newName = "org/redisson/client/RedisClientConfig")
    })
    public int $fr$getDatabase() {
        return entry.getClient().getConfig().getDatabase();
    }

    @MixinMethod
    public void $fr$setTransaction(ITransaction txn) {
        $fr$transaction = txn;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return $fr$transaction;
    }

    @MixinMethod(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/NodeSource$Proxy$1", newName = "org/redisson/connection/MasterSlaveEntry")
    })
    public boolean $fr$isAddressAvailable() {
        // True once the entry field is set. This is the guard for the address and database
        // methods, which would otherwise fail on a null entry.
        return entry != null;
    }

    /**
     * Other code reaches the added methods on a matched object by casting to this interface, as
     * RedisExecutor does with its source argument.
     */
    public interface INodeSource {
        String $fr$getAddress();
        int $fr$getPort();
        int $fr$getDatabase();
        void $fr$setTransaction(ITransaction txn);
        ITransaction $fr$getTransaction();
        boolean $fr$isAddressAvailable();
    }

    // Proxy class names are referenced by the mappings above and must stay as they are.
    private class Proxy$1 {
        public Proxy$2 getClient() {
            return null;
        }
    }

    private class Proxy$2 {
        public InetSocketAddress getAddr() {
            return null;
        }

        public Proxy$3 getConfig() {
            return null;
        }
    }

    private class Proxy$3 {
        public int getDatabase() {
            return -1;
        }
    }
}
