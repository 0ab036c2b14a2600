/*
 * Exposes the body bytes and content type of a commons-httpclient EntityEnclosingMethod through
 * IFREntityEnclosingMethod. Both read the request entity from `getRequestEntity`, whose proxy type
 * the mapping pairs with RequestEntity.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
		value = "org/apache/commons/httpclient/methods/EntityEnclosingMethod",
		interfaceType = EntityEnclosingMethod.IFREntityEnclosingMethod.class,
		systemKey = "fr.mixin.httpclient")
public class EntityEnclosingMethod {
	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/EntityEnclosingMethod$Proxy$RequestEntity", newName = "org/apache/commons/httpclient/methods/RequestEntity"))
	public byte[] $fr$getContent() throws IOException {
		// Try-with-resources closes the stream, and the bytes are copied out before it closes.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			Proxy$RequestEntity requestEntity = getRequestEntity();

			// Only a repeatable entity is written out, so a missing or non-repeatable entity gives
			// null rather than bytes.
			if (requestEntity != null && requestEntity.isRepeatable()) {
				requestEntity.writeRequest(outputStream);
				return outputStream.toByteArray();
			}
		}
		// Null here means either no entity or a non-repeatable one, and callers cannot tell which.
		return null;
	}

	@MixinMethod(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/EntityEnclosingMethod$Proxy$RequestEntity", newName = "org/apache/commons/httpclient/methods/RequestEntity"))
	public String $fr$getContentType() {
		String contentType = null;
		Proxy$RequestEntity requestEntity = getRequestEntity();

		// Without an entity the content type stays null.
		if (requestEntity != null) {
			contentType = requestEntity.getContentType();
		}

		return contentType;
	}

	public interface IFREntityEnclosingMethod {
		byte[] $fr$getContent() throws IOException;

		String $fr$getContentType();
	}

	private interface Proxy$RequestEntity {
		boolean isRepeatable();

		void writeRequest(OutputStream out) throws IOException;

		String getContentType();
	}

	/**
	 * Returns null here, so both accessors above return null.
	 */
	public Proxy$RequestEntity getRequestEntity() {
		return null;
	}
}
