/*
 * Applies the same transaction wrapping as the HTTP/1.x handler, but around dispatch on an HTTP/2
 * request object. Here the object itself is checked for IFRHttpServerRequest and handed to
 * VertxUtil, rather than a parameter. The mapping annotation lists the Vert.x Handler and
 * HttpServerRequest names for the two Proxy types in the signatures.
 */
package java.mixins.fusionreactor.api.vertx;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.VertxUtil;

/**
 * interfaceType reuses Http1xServerRequestHandler.IFRVertxRequest, the same marker the HTTP/1.x
 * class declares.
 */
@ClassMatcher(value = "io/vertx/core/http/impl/Http2ServerRequestImpl", interfaceType = Http1xServerRequestHandler.IFRVertxRequest.class, systemKey = "fr.mixin.vertx")
public abstract class Http2ServerRequestImpl {

	@MethodReplacer(mappings = {
			@Mapping(newName = "io/vertx/core/Handler", oldName = "java/mixins/fusionreactor/api/vertx/Http2ServerRequestImpl$Proxy$Handler"),
			@Mapping(newName = "io/vertx/core/http/HttpServerRequest", oldName = "java/mixins/fusionreactor/api/vertx/Http2ServerRequestImpl$Proxy$HttpServerRequest")}
	)
	void dispatch(Proxy$Handler<Proxy$HttpServerRequest> handler) {
		// The test is on this, so a transaction starts only when the same object also carries the
		// HttpServerRequest mixin interface.
		if (!(this instanceof HttpServerRequest.IFRHttpServerRequest)) {
			$fr$dispatch(handler);
			return;
		}

		ITransaction txn = VertxUtil.startTransaction("Http2ServerRequest", (HttpServerRequest.IFRHttpServerRequest) this);
		try {
			$fr$dispatch(handler);
		} catch (Throwable t) {
			if (txn != null) txn.setTrappedThrowable(t);
			throw t;
		} finally {
			// this is passed to endTransaction, so the start and end calls receive the same
			// request object.
			VertxUtil.endTransaction(txn, this);
		}
	}


	// Placeholder for the target's original dispatch implementation.
	void $fr$dispatch(Proxy$Handler<Proxy$HttpServerRequest> handler) {

	}


	private interface Proxy$HttpServerRequest {
	}

	private interface Proxy$Handler<T> {
	}
}
