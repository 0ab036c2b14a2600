package com.valbevan.fusionreactor.agent.transaction;

import com.valbevan.apm.transit.Transit;
import org.junit.jupiter.api.Test;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.VertxUtil;
import java.mixins.fusionreactor.api.vertx.HttpServerRequest;
import java.mixins.fusionreactor.api.vertx.HttpServerResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The header count and value limits that a Vert.x request's transaction keeps to, through the interfaces that the
 * woven request and response classes gain.
 */
class VertxUtilLimitsTest
{
	static
	{
		// read once, when VertxUtil is first used
		System.setProperty( "fr.transaction.vertx.request.header.limit", "2" );
		System.setProperty( "fr.transaction.vertx.response.header.limit", "2" );
		System.setProperty( "fr.transaction.vertx.header.value.limit", "5" );
	}

	@Test
	void headersPastTheLimitsAreCountedAndLongValuesCut()
	{
		Management.setTransactionFactory( new TransactionFactory( new Transit() ) );
		Map<String, String> requestHeaders = new LinkedHashMap<>();
		requestHeaders.put( "Cookie", "a=1" );
		requestHeaders.put( "X-Long", "abcdefgh" );
		requestHeaders.put( "X-Dropped", "z" );
		Map<String, String> responseHeaders = new LinkedHashMap<>();
		responseHeaders.put( "Set-Cookie", "session=abcdefgh" );
		responseHeaders.put( "X-Long", "abcdefgh" );
		responseHeaders.put( "X-Dropped", "z" );
		Request request = new Request( requestHeaders, responseHeaders );

		ITransaction txn = VertxUtil.startTransaction( "HttpServerRequest", request );
		VertxUtil.endTransaction( txn, request );

		assertEquals( "http://127.0.0.1:8080/a", txn.getDescription() );
		assertEquals( "a=1", txn.getProperty( "Request/Header/Cookie" ) );
		assertEquals( "a=1;", txn.getProperty( "Request/Cookies" ) );
		assertEquals( "abcde...", txn.getProperty( "Request/Header/X-Long" ) );
		assertNull( txn.getProperty( "Request/Header/X-Dropped" ) );
		assertEquals( 1, (Integer) txn.getInternalProperty( "Request/Header/UntrackedHeaders" ) );
		assertEquals( 404, txn.getProperty( "StatusCode" ) );
		assertEquals( "session=abcdefgh", txn.getProperty( "Response/Header/Set-Cookie" ) );
		assertEquals( "abcde...", txn.getProperty( "Response/Header/X-Long" ) );
		assertNull( txn.getProperty( "Response/Header/X-Dropped" ) );
		assertEquals( 1, (Integer) txn.getInternalProperty( "Response/Header/UntrackedHeaders" ) );
	}

	private static final class Request implements HttpServerRequest.IFRHttpServerRequest
	{
		private final Map<String, String> headers;
		private final Response response;

		Request( Map<String, String> headers, Map<String, String> responseHeaders )
		{
			this.headers = headers;
			this.response = new Response( responseHeaders );
		}

		public String absoluteURI() { return "http://127.0.0.1:8080/a"; }
		public String host() { return "127.0.0.1:8080"; }
		public String path() { return "/a"; }
		public String query() { return null; }
		public String scheme() { return "http"; }
		public Map<String, String> $fr$headers() { return headers; }
		public String $fr$method() { return "GET"; }
		public Object $fr$response() { return response; }
	}

	private static final class Response implements HttpServerResponse.IFRHttpServerResponse
	{
		private final Map<String, String> headers;

		Response( Map<String, String> headers )
		{
			this.headers = headers;
		}

		public String getStatusMessage() { return "Not Found"; }
		public int getStatusCode() { return 404; }
		public Map<String, String> $fr$headers() { return headers; }
	}
}
