/*
 * Declares read-only accessors for the parts of commons-httpclient's URI, with no interfaceType
 * and no added methods.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(
        value = "org/apache/commons/httpclient/URI",
        systemKey = "fr.mixin.httpclient")
public interface URI
{
    int getPort();
    String getHost();
    String getQuery();
    String getAuthority();
    String getPath();
    String getScheme();
}
