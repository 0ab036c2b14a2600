/*
 * Fills a transaction with request details when a Vert.x HTTP server request starts and with
 * response details when it ends. startTransaction creates the transaction and makes it current,
 * recording URL, method, query and a capped set of headers; endTransaction adds status and
 * response headers, then closes it. Both swallow every throwable so instrumentation failures never
 * reach the server code.
 */
package java.mixins.fusionreactor.api;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.vertx.HttpServerRequest;
import java.mixins.fusionreactor.api.vertx.HttpServerResponse;
import java.util.Map;
import java.util.Vector;

/**
 * Util implementation for VertX, for use in the VertX Instrumentation.
 * 
 */
public class VertxUtil {

	private static final Integer REQUEST_HEADER_LIMIT = Integer.getInteger("fr.transaction.vertx.request.header.limit",
			15);

	private static final Integer RESPONSE_HEADER_LIMIT = Integer.getInteger("fr.transaction.vertx.response.header.limit",
			15);

	private static final Integer HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.vertx.header.value.limit", 128);

	public static ITransaction startTransaction(String subFlavour,
			HttpServerRequest.IFRHttpServerRequest req) {

		// Any throwable leaves txn as far as it got: null if creation failed, otherwise a partly
		// filled transaction.
		ITransaction txn = null;
		try {
			txn = Management.getTransactionFactory().createTransaction("Vertx",
					subFlavour, true);
			String desc = "Unknown";
			String host = req.host();
			if (host != null) {
				desc = req.scheme()
						+ "://" + host
						+ req.path();
			}
			txn.setDescription(desc);
			String query = req.query();
			if (query != null && !query.isEmpty()) {
				txn.setProperty("QueryString", query);
				txn.setInternalProperty("__txn_pivot", desc + secure(query));
			} else {
				txn.setInternalProperty("__txn_pivot", desc);
			}
			txn.setProperty("Url", req.absoluteURI());
			txn.setProperty("Request/Method", req.$fr$method());
			txn.setInternalProperty("__txn_ds_type", "web");
			setRequestHeaders(txn, req.$fr$headers());
		} catch (Throwable e) {
			// swallow any errors from fr instrumentation
		}

		return txn;
	}

	public static void endTransaction(ITransaction txn, Object req) {
		if (txn != null) {
			try {
				HttpServerRequest.IFRHttpServerRequest serverRequest = (HttpServerRequest.IFRHttpServerRequest) req;
				if (serverRequest != null) {
					Object response = serverRequest.$fr$response();
					if (response instanceof HttpServerResponse.IFRHttpServerResponse) {
						HttpServerResponse.IFRHttpServerResponse responseMixin = (HttpServerResponse.IFRHttpServerResponse) response;
						txn.setProperty("StatusCode",
								responseMixin.getStatusCode());
						txn.setProperty("StatusCodeMessage",
								responseMixin.getStatusMessage());
						setResponseHeaders(txn, responseMixin.$fr$headers());
					}
				}
			} catch (Throwable e) {
				// A failure while reading the response still closes the transaction, so it is
				// closed once on either path.
				try {
					txn.close();
				} catch (Throwable e2) {
				}
				return;
			}
			try {
				txn.close();
			} catch (Throwable e) {
				// swallow any errors from frames txn.close 
			}
		}
	}

	private static void setRequestHeaders(ITransaction txn,
			Map<String, String> headers) {
		if (headers == null || headers.size() == 0)
			return;
		Vector<String> headerNames = new Vector<String>();
		int headerCount = 0;
		for (String name : headers.keySet()) {
			// Headers past the limit are counted, not stored: 20 headers with a limit of 15 record
			// 5 untracked.
			if (headerCount >= REQUEST_HEADER_LIMIT) {
				txn.setInternalProperty("Request/Header/UntrackedHeaders",
						headers.size() - REQUEST_HEADER_LIMIT);
				break;
			}
			String value = headers.get(name);
			if (value != null
					&& value.length() > HEADER_VALUE_LIMIT) {
				// Values over the limit keep their first HEADER_VALUE_LIMIT characters plus "...",
				// so by default 200 characters become 128 plus the dots.
				value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
			}
			headerNames.add(name);
			txn.setProperty("Request/Header/" + name, value);
			if ("cookie".equalsIgnoreCase(name) && value != null) {
				StringBuilder cookieString = new StringBuilder();
				String[] split = value.split(";");
				// Splitting yields no pieces only when the value is nothing but semicolons, such
				// as ";;", and then commas are tried.
				if (split.length == 0) {
					split = value.split(",");
				}
				for (String cookie : split) {
					// Each piece is rejoined with a trailing semicolon, so "a=1; b=2" is stored as
					// "a=1; b=2;".
					cookieString.append(cookie).append(";");
				}
				txn.setProperty("Request/Cookies", cookieString.toString());
			}
			headerCount++;
		}

		// The list holds only the names actually recorded, at most REQUEST_HEADER_LIMIT of them.
		txn.setProperty("Request/HeaderNames/", headerNames);

	}

	private static void setResponseHeaders(ITransaction txn,
			Map<String, String> headers) {
		if (headers == null || headers.size() == 0)
			return;
		Vector<String> headerNames = new Vector<String>();

		int headerCount = 0;
		for (String name : headers.keySet()) {
			if (headerCount >= RESPONSE_HEADER_LIMIT) {
				txn.setInternalProperty("Response/Header/UntrackedHeaders",
						headers.size() - RESPONSE_HEADER_LIMIT);
				break;
			}
			String value = headers.get(name);
			// Set-Cookie values, matched by exact case, keep their full length; all other values
			// are truncated like request headers.
			if (name != null && !name.equals("Set-Cookie")) {
				if (value != null
						&& value.length() > HEADER_VALUE_LIMIT) {
					value = value.substring(0, HEADER_VALUE_LIMIT)
							+ "...";
				}
			}
			headerNames.add(name);
			txn.setProperty("Response/Header/" + name, value);
			headerCount++;
		}
		txn.setProperty("Response/HeaderNames/", headerNames);

	}

	private static String secure(String query) {
		String[] split = query.split("&");
		StringBuilder b = new StringBuilder("?");
		for (String part : split) {
			if (part.contains("=")) {
				String[] splits = part.split("=");
				// Everything after the first "=" is replaced by "?", so "user=bob" becomes
				// "user=?"; pieces are appended without "&" between them.
				b.append(splits[0]).append("=?");
			} else {
				b.append(part);
			}
		}
		return b.toString();
	}
}
