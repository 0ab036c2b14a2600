/*
 * Adds status code, protocol version and entity accessors to matched HttpResponse implementations,
 * read through getStatusLine and getEntity. IFRHttpResponse extends the enclosing-request
 * interface, so a response also offers $fr$getEntity and the message header methods. The status
 * and version accessors return null when the status line is missing.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Interposes org.apache.http.HttpResponse.
 */
@ClassMatcher(
		implementz = "org/apache/http/HttpResponse",
		packageRestraint = "org/apache/http",
		interfaceType = HttpResponse.IFRHttpResponse.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class HttpResponse {

	public Proxy$HttpEntity getEntity() {
		return null;
	}

	public Proxy$StatusLine getStatusLine() {
		return null;
	}

	@MixinMethod(
			mappings = {
					@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity",
							newName = "org/apache/http/HttpEntity"),
					@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$StatusLine",
							newName = "org/apache/http/StatusLine")
			}
	)
	public Integer $fr$getStatusCode() {
		// Integer rather than int, so a missing status line is reported as null instead of a
		// made-up code such as 0; a 404 line gives 404.
		Integer returnCode = null;
		Proxy$StatusLine statusLine = getStatusLine();
		if (statusLine != null) {
			returnCode = statusLine.getStatusCode();
		}
		return returnCode;
	}

	@MixinMethod(
			mappings = {
					@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity",
							newName = "org/apache/http/HttpEntity"),
					@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$StatusLine",
							newName = "org/apache/http/StatusLine"),
					@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$ProtocolVersion",
							newName = "org/apache/http/ProtocolVersion")
			}
	)
	public String $fr$getProtocolVersion() {
		String protocolVersion = null;
		Proxy$StatusLine statusLine = getStatusLine();
		if (statusLine != null) {
			// The text is whatever the protocol version's toString yields, such as "HTTP/1.1" for
			// the library's ProtocolVersion.
			protocolVersion = statusLine.getProtocolVersion().toString();
		}
		return protocolVersion;
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity",
					newName = "org/apache/http/HttpEntity")
	)
	public Object $fr$getEntity() {
		return getEntity();
	}

	public interface IFRHttpResponse extends HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest {
		Integer $fr$getStatusCode();
		String $fr$getProtocolVersion();
	}

	private interface Proxy$HttpEntity {
	}

	/**
	 * Public shape of StatusLine whose calls the mappings point at the real type;
	 * getProtocolVersion returns the nested Proxy$ProtocolVersion, which is mapped to
	 * ProtocolVersion.
	 */
	public interface Proxy$StatusLine {
		int getStatusCode();
		Proxy$ProtocolVersion getProtocolVersion();
	}

	public class Proxy$ProtocolVersion {
		@Override
		public String toString() {
			return null;
		}
	}
}
