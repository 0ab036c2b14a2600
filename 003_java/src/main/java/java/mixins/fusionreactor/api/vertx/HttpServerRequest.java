/*
 * Adds accessor methods to Vert.x HttpServerRequest implementations in the listed core and web
 * impl packages, exposed through IFRHttpServerRequest. The accessors return the method name as a
 * String, the response as Object, and a plain Map copy of the headers. Both handler classes test
 * for this interface before starting a transaction. The bodies call method(), response() and
 * headers(), whose Vert.x types are named in each mapping.
 */
package java.mixins.fusionreactor.api.vertx;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@ClassMatcher(implementz = "io/vertx/core/http/HttpServerRequest",
		packageRestraint = {"io/vertx/core/http/impl/", "io/vertx/ext/web/impl/"},
		interfaceType = HttpServerRequest.IFRHttpServerRequest.class,
		systemKey = "fr.mixin.vertx"
)
public abstract class HttpServerRequest {


	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$HttpMethod", newName = "io/vertx/core/http/HttpMethod"))
	public String $fr$method() {
		return method().name();
	}

	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$HttpServerResponse", newName = "io/vertx/core/http/HttpServerResponse"))
	public Object $fr$response() {
		return response();
	}

	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerRequest$Proxy$MultiMap", newName = "io/vertx/core/MultiMap"))
	public Map<String, String> $fr$headers() {
		Map<String, String> headers = new HashMap<>();
		// headers() is called again for every name, and an empty header set yields an empty map.
		for (String name : headers().names()) {
			// A header sent more than once collapses to the single value get returns for that
			// name.
			headers.put(name, headers().get(name));
		}
		return headers;
	}


	private static class Proxy$HttpMethod {
		public String name() {
			return null;
		}
	}
	private interface Proxy$HttpServerResponse {
	}

	private interface Proxy$MultiMap {
		Set<String> names();
		String get(String name);
	}

	public Proxy$HttpMethod method() {
		return null;
	}

	public Proxy$HttpServerResponse response() {
		return null;
	}

	public Proxy$MultiMap headers() {
		return null;
	}

	public interface IFRHttpServerRequest {

		/**
		 * These five methods have no body in this class; only the three $fr$ methods below are
		 * implemented here.
		 */
		String absoluteURI();
		String host();
		String path();
		String query();
		String scheme();


		Map<String, String> $fr$headers();
		String $fr$method();
		Object $fr$response();
	}
}
