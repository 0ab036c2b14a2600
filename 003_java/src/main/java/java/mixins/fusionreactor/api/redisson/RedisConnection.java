/*
 * Exposes the private redisClient field of Redisson's RedisConnection as an Object, through a
 * generated getter declared by @FieldGetter.
 */
package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

@ClassMatcher(
        value = "org/redisson/client/RedisConnection",
        interfaceType = RedisConnection.IFRRedisConnection.class,
        systemKey = "fr.mixin.redisson"
)
public abstract class RedisConnection {
    @FieldGetter(value = "redisClient", fieldType = "org/redisson/client/RedisClient")
    public abstract Object $fr$redisClient();

    public interface IFRRedisConnection {
        Object $fr$redisClient();
    }
}
