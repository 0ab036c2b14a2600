/*
 * Supplies a replacement getInputStream for the class named in @ClassMatcher, active under the
 * grizzly.interposers.enabled key. It fetches the NIO input stream through getNIOInputStream. When
 * the management interposer factory exists and the stream is an InputStream, it returns the
 * factory's wrapped stream, tagged with the request content type; otherwise the stream is returned
 * unchanged.
 */
package java.mixins.fusionreactor.api.grizzly;

import java.io.InputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;

/**
 * Interposer for a server's Request object.
 *
 */
@ClassMatcher(
	value = "org/glassfish/grizzly/http/server/Request",
	systemKey = "grizzly.interposers.enabled",
	interfaceType = Request.IRequest.class
)
public class Request {

	public Proxy$1 getNIOInputStream() {
		return null;
	}

	public String getContentType() {
		return null;
	}

	@MethodReplacer(mappings = {
			@Mapping(
					oldName = "java/mixins/fusionreactor/api/grizzly/Request$Proxy$1",
					newName = "org/glassfish/grizzly/http/io/NIOInputStream"
			)
	})
	public InputStream getInputStream() {
		Proxy$1 inputStream = getNIOInputStream();
		IInterposerFactory interposerFactory = Management.getInterposerFactory();
		// Since Proxy$1 extends InputStream, the instanceof test fails only for null, so a null
		// stream, like a missing factory, skips wrapping and is returned as is.
		if (interposerFactory != null && inputStream instanceof InputStream) {
			return interposerFactory.wrapInputStream(inputStream, getContentType());
		}

		return inputStream;
	}

	/**
	 * Interfaces and inner classes
	 */
	public interface IRequest {
		String getHeader(String name);
		Iterable<String> getHeaderNames();
	}

	// Name is referenced by the mapping above and replaced with NIOInputStream
	private abstract class Proxy$1 extends InputStream {
	}
}
