/*
 * Adds $fr$getMethod and $fr$getUri to matched HttpRequest implementations; both are read from the
 * request line returned by getRequestLine.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Interposer for HttpRequest.
 */
@ClassMatcher(
		implementz = "org/apache/http/HttpRequest",
		packageRestraint = "org/apache/http/",
		systemKey = "fr.mixin.httpclient",
		interfaceType = HttpRequest.IFRHttpRequest.class
)
public class HttpRequest {

	public Proxy$RequestLine getRequestLine() {
		return null;
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine",
					newName = "org/apache/http/RequestLine")
	)
	public String $fr$getMethod() {
		String method = null;
		Proxy$RequestLine line = getRequestLine();
		// A missing request line yields null rather than an exception; $fr$getUri handles a
		// missing line the same way.
		if (line != null) {
			method = line.getMethod();
		}
		return method;
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine",
					newName = "org/apache/http/RequestLine")
	)
	public String $fr$getUri() {
		String uri = null;
		Proxy$RequestLine line = getRequestLine();
		if (line != null) {
			uri = line.getUri();
		}
		return uri;
	}

	/**
	 * The shape of RequestLine that the mappings rename to the real type, so only these two calls
	 * are made on it.
	 */
	private interface Proxy$RequestLine {
		String getMethod();
		String getUri();
	}

	public interface IFRHttpRequest {
		String $fr$getMethod();
		String $fr$getUri();
	}
}
