/*
 * Adds host, port and database accessors to Redisson's RedisClient, built on its getAddr and
 * getConfig. A missing address gives "unknown" as the host and -1 as the port.
 */
package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;
import java.net.InetSocketAddress;

@ClassMatcher(
        value = "org/redisson/client/RedisClient",
        interfaceType = RedisClient.IRedisClient.class,
        systemKey = "fr.mixin.redisson"
)
public class RedisClient {
    @MixinMethod
    public String $fr$getHost() {
        InetSocketAddress address = getAddr();
        if (address == null) {
            return "unknown";
        } else {
            // With isJava7, getHostString gives the host without a reverse lookup. Otherwise
            // toString yields the combined host/address:port text.
            if (MixinUtils.isJava7()) {
                return address.getHostString();
            } else {
                return address.toString();
            }
        }
    }

    @MixinMethod
    public int $fr$getPort() {
        // -1 covers both a missing address and the non-isJava7 branch, so callers treat -1 as
        // "port unknown".
        if (MixinUtils.isJava7()) {
            InetSocketAddress address = getAddr();

            if (address == null) {
                return -1;
            }

            return address.getPort();
        } else {
            return -1;
        }
    }

    /**
     * This method has no mixin annotation. $fr$getHost and $fr$getPort call it by name to get the
     * client's address.
     */
    public InetSocketAddress getAddr() {
        return null;
    }

    @MixinMethod(
            mappings = {
                    @Mapping(oldName = "java/mixins/fusionreactor/api/redisson/RedisClient$Proxy$RedisClientConfig", newName = "org/redisson/client/RedisClientConfig")
            }
    )
    public int $fr$getDatabase() {
        // The config is used without a null check, so $fr$getDatabase throws if getConfig returns
        // null.
        Proxy$RedisClientConfig config = getConfig();
        return config.getDatabase();
    }

    public Proxy$RedisClientConfig getConfig() {
        return null;
    }

    public interface IRedisClient {
        String $fr$getHost();
        int $fr$getPort();
        int $fr$getDatabase();
    }

    private class Proxy$RedisClientConfig {
        public int getDatabase() {
            return -1;
        }
    }
}
