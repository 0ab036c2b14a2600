/*
 * Adds $fr$getCookiesOld to both matched client classes under the fr.mixin.httpclient key, exposed
 * through IFRAbstractHttpClient. It reads the client's cookie store through getCookieStore and
 * copies that store's cookies into a new list.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/**
 * Injector to call $fr$getCookiesOld() on org.apache.http.impl.client.AbstractHttpClient
 */
@ClassMatcher(
		value = {"org/apache/http/impl/client/AbstractHttpClient", "org/apache/http/impl/nio/client/AbstractHttpAsyncClient"},
		interfaceType = AbstractHttpClient.IFRAbstractHttpClient.class,
		systemKey = "fr.mixin.httpclient"
)
public class AbstractHttpClient {

	/**
	 * Get the list of cookies.
	 */
	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/AbstractHttpClient$Proxy$CookieStore",
					newName = "org/apache/http/client/CookieStore")
	)
	public List<Object> $fr$getCookiesOld() {
		Proxy$CookieStore cookieStore = getCookieStore();
		// A new ArrayList is returned either way, so callers get an empty list rather than null
		// when no store is set, and changes to the result leave the store's own list untouched.
		return (cookieStore != null) ? new ArrayList<>(cookieStore.getCookies()) : new ArrayList<>();
	}

	public final synchronized Proxy$CookieStore getCookieStore() {
		return null;
	}

	private interface Proxy$CookieStore {
		List<Object> getCookies();
	}

	public interface IFRAbstractHttpClient {
		List<Object> $fr$getCookiesOld();
	}
}
