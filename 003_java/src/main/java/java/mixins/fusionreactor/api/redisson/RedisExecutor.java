/*
 * Intercepts Redisson's connection lookup so that the transaction attached to the command's
 * NodeSource records the connection's address and port. Each getConnection replacer calls the
 * matching $fr$getConnection, then passes the returned future through $fr$processFuture. That
 * method reads the connection only if the future already holds one, and only if the source carries
 * a transaction; it then writes the host and port onto that transaction. The future is always
 * returned unchanged, and every failure inside the processing is swallowed, so the instrumentation
 * cannot change the lookup's outcome.
 */
package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

@ClassMatcher(
        value = {"org/redisson/command/RedisExecutor", "org/redisson/command/CommandAsyncService"},
        interfaceType = RedisExecutor.IRedisExecutor.class,
        systemKey = "fr.mixin.redisson"
)
public class RedisExecutor {
    // The no-argument getConnection passes this field to $fr$processFuture as the node source.
    protected Proxy$NodeSource source = null;

    @MixinMethod(
            mappings = {
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RFuture", newName = "org/redisson/api/RFuture"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RedisConnection", newName = "org/redisson/client/RedisConnection"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$NodeSource", newName = "org/redisson/connection/NodeSource"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$NettyChannel", newName = "io/netty/channel/Channel")
            }
    )
    private Object $fr$processFuture(Object future, Object source) {
        // The catch below swallows every Throwable, including a failed cast or an incompatible
        // library type, and execution falls through to return the original future.
        try {
            Proxy$RFuture<Proxy$RedisConnection> frFuture = (Proxy$RFuture<Proxy$RedisConnection>) future;
            // getNow does not wait. If the connection is still pending it returns null, the future
            // is handed back untouched, and no address is recorded for this call.
            Proxy$RedisConnection connection = frFuture.getNow();

            if (connection == null) {
                return future;
            }

            // Sources that do not implement INodeSource are skipped; the same holds for a null
            // source.
            if (source instanceof NodeSource.INodeSource) {
                NodeSource.INodeSource nodeSource = (NodeSource.INodeSource) source;
                ITransaction transaction = nodeSource.$fr$getTransaction();
                if (transaction == null) {
                    return future;
                }

                Proxy$NettyChannel channel = connection.getChannel();

                if (channel == null) {
                    return future;
                }

                // The cast assumes a socket address with host and port. Any other address type
                // throws ClassCastException, which the outer catch absorbs.
                InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
                String host = $fr$getHost(address);

                // The same host string is stored twice: as a visible property and as the internal
                // data-source property.
                transaction.setProperty("address", host);
                transaction.setInternalProperty("__txn_data_source", host);

                int port = $fr$getPort(address);

                // $fr$getPort returns -1 when the address is null or isJava7 is false, and in that
                // case no port property is written.
                if (port != -1) {
                    transaction.setProperty("port", port);
                }
            }
        } catch (Throwable e) {
            // Ignore any exceptions here
        }

        return future;
    }

    @MixinMethod
    public String $fr$getHost(InetSocketAddress address) {
        if (address == null) {
            return "unknown";
        } else {
            if (MixinUtils.isJava7()) {
                return address.getHostString();
            } else {
                return address.toString();
            }
        }
    }

    @MixinMethod
    public int $fr$getPort(InetSocketAddress address) {
        if (MixinUtils.isJava7()) {
            if (address == null) {
                return -1;
            }

            return address.getPort();
        } else {
            return -1;
        }
    }

    // Uses the source field, since this overload takes no node argument.
    @MethodReplacer(
            mappings = {
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RFuture", newName = "org/redisson/api/RFuture"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RedisConnection", newName = "org/redisson/client/RedisConnection"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$NodeSource", newName = "org/redisson/connection/NodeSource")
            }
    )
    protected Proxy$RFuture<Proxy$RedisConnection> getConnection() {
        Proxy$RFuture<Proxy$RedisConnection> future = $fr$getConnection();
        return  (Proxy$RFuture<Proxy$RedisConnection>) $fr$processFuture(future, source);
    }

    // The source parameter shadows the field, so the node passed in by the caller is the one
    // checked for a transaction.
    @MethodReplacer(
            mappings = {
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RFuture", newName = "org/redisson/api/RFuture"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RedisConnection", newName = "org/redisson/client/RedisConnection"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$NodeSource", newName = "org/redisson/connection/NodeSource"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisExecutor$Proxy$RedisCommand", newName = "org/redisson/client/protocol/RedisCommand")
            }
    )
    protected Proxy$RFuture<Proxy$RedisConnection> getConnection(boolean readOnlyMode, Proxy$NodeSource source, Proxy$RedisCommand command) {
        Proxy$RFuture<Proxy$RedisConnection> future = $fr$getConnection(readOnlyMode, source, command);
        return  (Proxy$RFuture<Proxy$RedisConnection>) $fr$processFuture(future, source);
    }

    // The replacers call these two methods by name to obtain the connection future that is then
    // processed.
    protected Proxy$RFuture<Proxy$RedisConnection> $fr$getConnection() {
        return null;
    }

    protected Proxy$RFuture<Proxy$RedisConnection> $fr$getConnection(boolean readOnlyMode, Proxy$NodeSource source, Proxy$RedisCommand command) {
        return  null;
    }

    // Declares no methods. It is the interface type named in the class matcher.
    public interface IRedisExecutor {

    }

    // Each Proxy type is renamed by the mappings above, giving the method bodies compile-time
    // types for Redisson's and Netty's classes.
    private interface Proxy$NettyChannel {
        SocketAddress remoteAddress();
    }

    public interface Proxy$RFuture<T>  {
        T getNow();
    }

    private static class Proxy$RedisConnection {
        Proxy$RedisClient getRedisClient() {
            return null;
        }
        Proxy$NettyChannel getChannel() {
            return null;
        }
    }

    private static class Proxy$RedisCommand {
    }

    private static class Proxy$NodeSource {
    }

    private static class Proxy$RedisClient {
    }
}
