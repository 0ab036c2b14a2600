/*
 * Exercises Transit through its public calls: how transactions opened on one thread nest and
 * become current, how closing from any thread restores the thread's active transaction, and how
 * closed ones stay queryable. The other tests cover listener dispatch when throwables are trapped
 * and transactions are closed or reopened more than once, the separation of plain, secure and
 * internal properties, one-time handout of span data, and which sampled states count as sampled.
 */
package com.valbevan.apm.transit;

import com.valbevan.apm.transit.api.ETransactionSampledState;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransitTest
{
	/**
	 * JUnit Jupiter creates a new test instance per method by default, so each test starts with an
	 * empty Transit.
	 */
	private final Transit transit = new Transit();

	/**
	 * makeCurrent decides whether the new transaction becomes the thread's active one, and so the
	 * parent of the next transaction opened.
	 */
	private BaseTransaction open( String flavour, boolean makeCurrent )
	{
		BaseTransaction t = transit.buildTransaction( null, flavour, true );
		transit.txnOpen( t, ETransactionStatus.RUNNING, makeCurrent );
		return t;
	}

	@Test
	void openAndCloseNestOnOneThread() throws Exception
	{
		BaseTransaction master = open( "WebRequest", true );
		BaseTransaction child = open( "JDBCRequest", true );
		// Opened without becoming current, so the grandchild below takes child, not sideline, as
		// its parent.
		BaseTransaction sideline = open( "SpanAnnotation", false );
		BaseTransaction grandchild = open( "HttpClient", true );

		assertTrue( master.isMasterTransaction() );
		// A JDBCRequest flavour yields a JDBCMetricHolder.
		assertTrue( child instanceof JDBCMetricHolder );
		assertSame( master, child.getParent() );
		assertSame( child, sideline.getParent() );
		assertSame( master, grandchild.getMasterTransaction() );
		assertNull( master.getMasterTransaction() );
		// The count covers every descendant: child, sideline and grandchild.
		assertEquals( 3, master.getTotalChildCount() );
		assertSame( grandchild, transit.getActiveTransaction() );
		assertSame( master, transit.getActiveMasterTransaction() );
		assertSame( grandchild, master.getDeepestActiveChild() );

		transit.txnClose( grandchild );
		// Closing the active transaction makes its parent active again on this thread.
		assertSame( child, transit.getActiveTransaction() );

		// a transaction current on this thread, closed from another thread, stops being current here
		Thread other = new Thread( () -> transit.txnClose( child ) );
		other.start();
		other.join();
		assertSame( master, transit.getActiveTransaction() );
		assertEquals( 1, transit.getCurrentActiveMasterCount() );

		transit.txnClose( master );
		assertNull( transit.getActiveTransaction() );
		assertNull( transit.getActiveMasterTransaction() );
		assertEquals( 0, transit.getCurrentActiveMasterCount() );
		// Closed transactions stay retrievable by id; the historical and sub query for JDBCRequest
		// finds only child.
		assertSame( child, transit.getTransaction( child.getTransactionId() ) );
		assertEquals( Arrays.asList( child ), transit.query( "JDBCRequest", (short) ( Transit.QUERY_HISTORICAL | Transit.QUERY_SUB ) ) );
	}

	@Test
	void closingAMasterLeavesNoChildCurrent()
	{
		BaseTransaction master = open( "WebRequest", true );
		BaseTransaction child = open( "JDBCRequest", true );
		// Closing a master with an open child clears the thread's current transaction, so the next
		// open becomes a fresh master, while the child itself stays open.
		transit.txnClose( master );

		assertNull( transit.getActiveTransaction() );
		BaseTransaction next = open( "WebRequest", true );
		assertTrue( next.isMasterTransaction() );
		assertNull( next.getParent() );
		assertTrue( child.isOpen() );
	}

	@Test
	void listenersAreCalledWithTimingsSetAndOncePerEvent()
	{
		List<String> calls = new ArrayList<>();
		// Registered first; the expected calls show that its exception neither stops later
		// listeners nor stops the open.
		ITransactionOpenedListener failing = t -> {
			throw new IllegalStateException( "listener fault" );
		};
		ITransactionOpenedListener opened = t -> calls.add( "opened " + ( t.getStartTime() > 0 ) );
		ITransactionClosedListener closed = t -> calls.add( "closed " + ( t.getDurationNanos() >= 0 && t.getEndTime() >= t.getStartTime() ) );
		ITransactionErrorListener error = ( t, th, extra ) -> calls.add( "error " + th.getMessage() + " " + extra );
		transit.addOpenedListener( failing );
		transit.addOpenedListener( opened );
		transit.addClosedListener( closed );
		transit.addErrorListener( error );

		BaseTransaction t = open( "WebRequest", true );
		RuntimeException first = new RuntimeException( "first" );
		t.setTrappedThrowable( first );
		// The error listener gets the new throwable and the one it replaces as the extra value:
		// "first" with null, then "second" with first. Clearing with null fires nothing.
		t.setTrappedThrowable( new RuntimeException( "second" ) );
		t.setTrappedThrowable( null );
		transit.txnClose( t );
		// A second close and a reopen after closing add no calls, so each event fires once.
		transit.txnClose( t );
		transit.txnOpen( t );

		assertEquals( Arrays.asList( "opened true", "error first null", "error second " + first, "closed true" ), calls );
		// The four listeners added above.
		assertEquals( 4, transit._getTransactionLifecycleWhiteboardListeners().size() );

		transit.removeOpenedListener( opened );
		transit.removeClosedListener( closed );
		transit.removeErrorListener( error );
		BaseTransaction u = open( "WebRequest", true );
		u.setTrappedThrowable( first );
		transit.txnClose( u );
		// The failing listener is still registered but adds nothing, so the count stays at 4.
		assertEquals( 4, calls.size() );
	}

	@Test
	void propertyKindsAreKeptApart()
	{
		BaseTransaction t = open( "WebRequest", true );
		t.setProperty( "QueryString", "a=1" );
		// The secure value is kept apart from the plain value under the same key, and internal
		// properties are visible only through the internal getter.
		t.setSecurePropertyUnsafe( "QueryString", "a=?" );
		t.setInternalProperty( "__txn_pivot", "p" );
		t.setPropertyUnsafe( "Request/RequestURI", null );

		assertEquals( "a=1", t.getPropertyUnsafe( "QueryString" ) );
		assertEquals( "a=?", t.getSecurePropertyUnsafe( "QueryString" ) );
		assertNull( t.getInternalProperty( "QueryString" ) );
		assertNull( t.getPropertyUnsafe( "__txn_pivot" ) );

		// A null value removes the property, a null key is ignored, and removing the plain value
		// leaves the secure one.
		t.setProperty( "QueryString", null );
		t.setInternalProperty( "__txn_pivot", null );
		t.setProperty( null, "ignored" );
		assertNull( t.getProperty( "QueryString" ) );
		assertNull( t.getInternalProperty( "__txn_pivot" ) );
		assertEquals( "a=?", t.getSecurePropertyUnsafe( "QueryString" ) );
	}

	@Test
	void spanDataIsHandedOutOnceAndIttCountsAsSampled()
	{
		BaseTransaction t = open( "WebRequest", true );
		Object spanData = new Object();
		t._setSpanData( spanData );
		// Span data is handed out once; the second read gets null.
		assertSame( spanData, t._getAndClearSpanData() );
		assertNull( t._getAndClearSpanData() );

		assertFalse( t.isSampled() );
		// UNSAMPLED_ITT counts as sampled, as SAMPLED does.
		t._setSampledState( ETransactionSampledState.UNSAMPLED_ITT );
		assertTrue( t.isSampled() );
		t._setSampledState( ETransactionSampledState.SAMPLED );
		assertTrue( t.isSampled() );
	}
}
