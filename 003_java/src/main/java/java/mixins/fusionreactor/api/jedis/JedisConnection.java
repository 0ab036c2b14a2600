/*
 * Declares host and port accessors matched against the Jedis Connection class under the jedis
 * system key.
 */
package java.mixins.fusionreactor.api.jedis;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(value = "redis/clients/jedis/Connection", systemKey = "fr.mixin.jedis")
public interface JedisConnection {
	public String getHost();

	public int getPort();
}
