/*
 * Wraps the handling of each incoming HTTP/1.x request in a transaction. handle checks whether the
 * request exposes IFRHttpServerRequest. If it does, handle starts a transaction through VertxUtil,
 * delegates to $fr$handle, records any thrown error on the transaction and ends the transaction in
 * a finally block. Otherwise it only delegates.
 */
package java.mixins.fusionreactor.api.vertx;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.VertxUtil;

@ClassMatcher(value = "io/vertx/core/http/impl/Http1xServerRequestHandler", interfaceType = Http1xServerRequestHandler.IFRVertxRequest.class, systemKey = "fr.mixin.vertx")
public abstract class Http1xServerRequestHandler {

	@MethodReplacer(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/vertx/Http1xServerRequestHandler$Proxy$HttpServerRequest", newName = "io/vertx/core/http/HttpServerRequest"))
	public void handle(Proxy$HttpServerRequest req) {
		// Requests that do not implement IFRHttpServerRequest go straight through without a
		// transaction.
		if (!(req instanceof HttpServerRequest.IFRHttpServerRequest)) {
			$fr$handle(req);
			return;
		}

		ITransaction txn = VertxUtil.startTransaction("HttpServerRequest", (HttpServerRequest.IFRHttpServerRequest) req);
		try {
			$fr$handle(req);
		} catch (Throwable t) {
			// The null check skips recording when no transaction was started, and the rethrow lets
			// callers still see the error.
			if (txn != null) txn.setTrappedThrowable(t);
			throw t;
		} finally {
			// Runs on both success and failure, and txn is passed even when it is null.
			VertxUtil.endTransaction(txn, req);
		}
	}


	// Placeholder for the target's original handle implementation.
	public void $fr$handle(Proxy$HttpServerRequest req) {

	}



	public interface IFRVertxRequest {
	}

	private interface Proxy$HttpServerRequest {
	}
}
