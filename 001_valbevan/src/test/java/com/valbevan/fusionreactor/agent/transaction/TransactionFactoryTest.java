package com.valbevan.fusionreactor.agent.transaction;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import org.junit.jupiter.api.Test;

import java.management.fusionreactor.ITransaction;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionFactoryTest
{
	static
	{
		// read once, when JDBCUtils is first used
		System.setProperty( "fr.jdbcconnectionexcludeclasses", "java.lang.String" );
	}

	private final Transit transit = new Transit();
	private final TransactionFactory factory = new TransactionFactory( transit );

	@Test
	void createdTransactionsOpenThroughTransit()
	{
		List<BaseTransaction> opened = new ArrayList<>();
		transit.addOpenedListener( (ITransactionOpenedListener) opened::add );

		ITransaction request = factory.createTransaction( "Vertx", "GET", true );
		ITransaction span = factory.createTracingTransaction( "SpanAnnotation", "WithSpan", false, true );

		assertSame( request.unwrap(), factory.currentTransaction().unwrap() );
		assertTrue( span.hasParentTransaction() );
		assertTrue( span.unwrap() instanceof TracingTransaction );
		assertEquals( 2, opened.size() );
		assertSame( request.unwrap(), factory.wrapTransaction( opened.get( 0 ) ).unwrap() );

		span.close();
		request.close();
		assertNull( factory.currentTransaction() );
		assertTrue( request.getEndTime() >= request.getStartTime() );
	}

	@Test
	void syntheticTransactionsTakeTheGivenTimings()
	{
		ITransaction callback = factory.createSyntheticTransaction( "Redis", "Callback", 1000, 1250 );
		assertFalse( callback.unwrap() instanceof TracingTransaction );
		assertNull( factory.currentTransaction() );
		assertEquals( 1000, callback.getStartTime() );
		callback.close();
		assertEquals( 1250, callback.getEndTime() );
		assertEquals( 250, callback.getDuration() );
		assertEquals( 250_000_000L, ( (BaseTransaction) callback.unwrap() ).getDurationNanos() );

		// an end before the start is no end: the transaction ends when closed
		long now = System.currentTimeMillis();
		ITransaction mongo = factory.createSyntheticTransaction( "MongoDB", "Callback", now, 0L );
		mongo.close();
		assertTrue( mongo.getEndTime() >= now );

		ITransaction completed = factory.createSyntheticTracingTransaction( "HttpClient", "Completed", true, 2001, 2002 );
		assertTrue( completed.unwrap() instanceof TracingTransaction );
		assertSame( completed.unwrap(), factory.currentTransaction().unwrap() );
		completed.close();
		assertEquals( 1, completed.getDuration() );

		ITransaction spanTimed = factory.createSyntheticTransaction( "Jest", "Callback", 3000, 3100, 3010, 3090 );
		spanTimed.closeAndRespectSyntheticTimings();
		assertEquals( 3010, spanTimed.getStartTime() );
		assertEquals( 3090, spanTimed.getEndTime() );
	}

	@Test
	void linksAndChildrenResolveByIdAfterClose()
	{
		ITransaction poll = factory.createTransaction( "Kafka", "ConsumerPoll", false );
		ITransaction consumer = factory.createTransaction( "Kafka", "Consumer", false );
		consumer.close();
		poll.link( consumer.getTransactionId() );
		poll.addChild( consumer );

		BaseTransaction consumerTxn = (BaseTransaction) consumer.unwrap();
		assertSame( poll.unwrap(), consumerTxn.getLeadingLink() );
		assertSame( poll.unwrap(), consumerTxn.getParent() );
		assertSame( poll.unwrap(), poll.getDeepestActiveChild().unwrap() );
	}

	@Test
	void jdbcDriverProxyIsExcludedByDriverClass()
	{
		assertTrue( factory.createJdbcDriverProxy( "jdbc:x", null, "a string" ).isExcluded() );
		assertFalse( factory.createJdbcDriverProxy( "jdbc:x", null, new Object() ).isExcluded() );
	}
}
