/*
 * Gives matched requests that carry a body a $fr$getEntity accessor typed as Object, so holders of
 * IFRHttpEntityEnclosingRequest reach the entity without naming HttpEntity. The interface also
 * brings in the header methods of IFRHttpMessage.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Interposes org.apache.http.HttpEntityEnclosingRequest
 */
@ClassMatcher(
		implementz = "org/apache/http/HttpEntityEnclosingRequest",
		packageRestraint = "org/apache/http",
		interfaceType = HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class HttpEntityEnclosingRequest {

	public Proxy$HttpEntity getEntity() {
		return null;
	}

	@MixinMethod(
			mappings =
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntityEnclosingRequest$Proxy$HttpEntity",
					newName = "org/apache/http/HttpEntity")
	)
	public Object $fr$getEntity() {
		// Returns whatever getEntity yields, null included, with no wrapping.
		return getEntity();
	}

	public interface IFRHttpEntityEnclosingRequest extends HttpMessage.IFRHttpMessage {
		Object $fr$getEntity();
	}

	private interface Proxy$HttpEntity {

	}
}
