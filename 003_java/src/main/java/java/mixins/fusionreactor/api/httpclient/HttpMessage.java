/*
 * Adds header accessors to matched HttpMessage implementations. $fr$getAllHeaders and
 * $fr$getFirstHeader return the message's headers typed as Object. $fr$canPropagateTrace decides
 * from the Authorization header whether trace headers may be added, and IFRHttpMessage also
 * exposes the message's own addHeader.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Interposer for HttpMessage, extending Object.
 */
@ClassMatcher(
		implementz = "org/apache/http/HttpMessage",
		packageRestraint = "org/apache/http/",
		systemKey = "fr.mixin.httpclient",
		interfaceType = HttpMessage.IFRHttpMessage.class
)
public class HttpMessage {

	private Proxy$Header getFirstHeader(String name) {
		return null;
	}

	private Proxy$Header[] getAllHeaders() {
		return null;
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header",
					newName = "org/apache/http/Header")
	)
	public Object[] $fr$getAllHeaders() {
		return getAllHeaders();
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header",
					newName = "org/apache/http/Header")
	)
	public Object $fr$getFirstHeader(String name) {
		return getFirstHeader(name);
	}

	private interface Proxy$Header {
		String getValue();
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header",
					newName = "org/apache/http/Header")
	)
	public boolean $fr$canPropagateTrace() {
		// Propagation is refused only when the Authorization value starts with "AWS4-", the AWS
		// Signature Version 4 prefix. For example, "AWS4-HMAC-SHA256 ..." gives false, while a
		// missing header, a null value or "Bearer x" gives true.
		final Proxy$Header authHeader = getFirstHeader("Authorization");
		if (authHeader == null || authHeader.getValue() == null || !authHeader.getValue().startsWith("AWS4-")) {
			return true;
		}
		return false;
	}

	public interface IFRHttpMessage {
		Object[] $fr$getAllHeaders();
		void addHeader(String name, String value);
		boolean $fr$canPropagateTrace();
		Object $fr$getFirstHeader(String name);
	}
}
