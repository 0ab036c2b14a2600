/*
 * Adds a $fr$headers method to Vert.x HttpServerResponse implementations in the core impl package.
 * It is exposed through IFRHttpServerResponse together with the status code and status message.
 * The header copy works like the request one.
 */
package java.mixins.fusionreactor.api.vertx;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@ClassMatcher(implementz = "io/vertx/core/http/HttpServerResponse",
		packageRestraint = "io/vertx/core/http/impl/",
		interfaceType = HttpServerResponse.IFRHttpServerResponse.class,
		systemKey = "fr.mixin.vertx"
)
public abstract class HttpServerResponse {


	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/HttpServerResponse$Proxy$MultiMap", newName = "io/vertx/core/MultiMap"))
	public Map<String, String> $fr$headers() {
		Map<String, String> headers = new HashMap<>();
		// Looking up each name with get keeps one value per header name, and a response with no
		// headers gives an empty map.
		for (String name : headers().names()) {
			headers.put(name, headers().get(name));
		}
		return headers;
	}


	private interface Proxy$MultiMap {
		Set<String> names();

		String get(String name);
	}

	public Proxy$MultiMap headers() {
		return null;
	}

	public interface IFRHttpServerResponse {

		/**
		 * The status accessors have no body in this class, unlike $fr$headers.
		 */
		String getStatusMessage();
		int getStatusCode();


		Map<String, String> $fr$headers();
	}
}
