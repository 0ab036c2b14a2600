package java.mixins.fusionreactor.api.apache.http;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;

@ClassMatcher(implementz = "org/apache/http/protocol/HttpContext", packageRestraint = "org/apache/http", interfaceType = HttpContext.IFRHttpContext.class, systemKey = "fr.mixin.apache.http.httpcontext")
public abstract class HttpContext {

	public Object getAttribute(String id) {
		return null;
	}

	/**
	 * Responses implement IFRHttpResponse through the HttpResponse mixin, so no mapping: one would change the
	 * descriptor that IFRHttpContext declares.
	 */
	@MixinMethod
	public HttpResponse.IFRHttpResponse $fr$getResponse() {
		// Returns null when the attribute is absent. A non-null value that is not a response
		// throws ClassCastException here.
		return (HttpResponse.IFRHttpResponse)getAttribute("http.response");
	}

	public interface IFRHttpContext {
		HttpResponse.IFRHttpResponse $fr$getResponse();
	}
}
