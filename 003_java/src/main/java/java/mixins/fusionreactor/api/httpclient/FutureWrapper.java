/*
 * Exposes the wrapped future of the matched FutureWrapper class through IFRFutureWrapper, reading
 * the field named future by way of the @FieldGetter annotation.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.util.concurrent.Future;

/**
 * Injector to call $fr$getFuture() on org.apache.http.impl.nio.client.FutureWrapper<T>
 */
@ClassMatcher(
		value = "org/apache/http/impl/nio/client/FutureWrapper",
		interfaceType = FutureWrapper.IFRFutureWrapper.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class FutureWrapper <T> {

	/**
	 * Abstract here; the annotation value names the target field to read.
	 */
	@FieldGetter("future")
	public abstract Future<T> $fr$getFuture();

	public interface IFRFutureWrapper {

		<T> Future<T> $fr$getFuture();
	}
}
