/*
 * Declares getHostName for use against the matched HttpHost class under the fr.mixin.httpclient
 * key.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(
		value = "org/apache/http/HttpHost",
		systemKey = "fr.mixin.httpclient"
)
public interface HttpHost {
	String getHostName();
}
