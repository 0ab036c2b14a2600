/*
 * Declares a getDB accessor matched against the Jedis Client and BinaryClient classes under the
 * jedis system key.
 */
package java.mixins.fusionreactor.api.jedis;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(value = { "redis/clients/jedis/Client", "redis/clients/jedis/BinaryClient" }, systemKey = "fr.mixin.jedis")
public interface JedisClient {
	public int getDB();
}
