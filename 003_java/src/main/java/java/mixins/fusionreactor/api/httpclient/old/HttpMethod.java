/*
 * Adds accessors to classes implementing commons-httpclient's HttpMethod inside
 * `org/apache/commons/httpclient/`. The URI and the request and response headers are returned as
 * Object or Object[], so callers need no commons types. IFRHttpMethod also declares name, status,
 * body and header-adding methods that have no bodies here.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.io.IOException;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
		implementz = "org/apache/commons/httpclient/HttpMethod",
		packageRestraint = "org/apache/commons/httpclient/",
		interfaceType = HttpMethod.IFRHttpMethod.class,
		systemKey = "fr.mixin.httpclient")
public class HttpMethod
{
	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$URI", newName = "org/apache/commons/httpclient/URI"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$URIException", newName = "org/apache/commons/httpclient/URIException")
	})
	public Object $fr$getURI()
	{
		// A URIException is swallowed and becomes null, so callers check for null instead of
		// catching a commons exception type.
		try
		{
			return getURI();
		}
		catch (Proxy$URIException e)
		{
			return null;
		}
	}

	/**
	 * Returns null here, so `$fr$getURI` yields null.
	 */
	public Proxy$URI getURI() throws Proxy$URIException
	{
		return null;
	}

	public interface IFRHttpMethod
	{
		String getName();

		Object $fr$getURI();

		int getStatusCode();

		byte[] getResponseBody() throws IOException;

		Object[] $fr$getRequestHeaders();

		Object[] $fr$getResponseHeaders();

		void addRequestHeader(String name, String value);
	}

    private static class Proxy$URI{}
    private static class Proxy$URIException extends Exception{}
    private static class Proxy$Header {}

    @MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$Header", newName = "org/apache/commons/httpclient/Header")
	})
    public Object[] $fr$getRequestHeaders()
    {
    	// Returned without copying, and array covariance lets Proxy$Header[] be returned as
    	// Object[].
    	return getRequestHeaders();
	}

	/**
	 * Returns null here, so `$fr$getRequestHeaders` yields null.
	 */
	public Proxy$Header[] getRequestHeaders()
	{
		return null;
	}

	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$Header", newName = "org/apache/commons/httpclient/Header")
	})
	public Object[] $fr$getResponseHeaders()
	{
		return getResponseHeaders();
	}

	/**
	 * Returns null here, so `$fr$getResponseHeaders` yields null.
	 */
	public Proxy$Header[] getResponseHeaders()
	{
		return null;
	}
}
