package com.valbevan.fusionreactor.agent.transaction;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.util.Properties;

/**
 * Makes the transactions that the boot-class-path code asks for through Management. Each one is
 * opened through Transit: as a child of the calling thread's active transaction, or as a master
 * when there is none.
 */
public class TransactionFactory implements ITransactionFactory
{
	private final Transit transit;

	public TransactionFactory( Transit transit )
	{
		this.transit = transit;
	}

	@Override
	public ITransaction createTransaction( String flavour, boolean makeCurrent )
	{
		return createTransaction( flavour, null, makeCurrent );
	}

	@Override
	public ITransaction createTransaction( String flavour, String subflavour, boolean makeCurrent )
	{
		return open( transit.buildTransaction( null, flavour, isMaster() ), subflavour, makeCurrent );
	}

	/**
	 * Builds a TracingTransaction: its creator starts its span through the trace API.
	 *
	 * @param shouldForward kept on the transaction as TracingTransaction.shouldSample()
	 */
	@Override
	public ITransaction createTracingTransaction( String flavour, String subflavour, boolean makeCurrent, boolean shouldForward )
	{
		return open( transit.buildTracingTransaction( null, flavour, isMaster(), shouldForward ), subflavour, makeCurrent );
	}

	/**
	 * Builds a plain transaction given its timings, not made current. Being no TracingTransaction, it
	 * gets its span from the trace plugin when opened, under the context current at that moment.
	 */
	@Override
	public ITransaction createSyntheticTransaction( String flavour, String subflavour, long startTime, long endTime )
	{
		BaseTransaction t = transit.buildTransaction( null, flavour, isMaster() );
		t._setSyntheticTimings( startTime, endTime );
		return open( t, subflavour, false );
	}

	@Override
	public ITransaction createSyntheticTransaction( String flavour, String subflavour, long startTime, long endTime,
			long spanStartTime, long spanEndTime )
	{
		BaseTransaction t = transit.buildTransaction( null, flavour, isMaster() );
		t._setSyntheticTimings( startTime, endTime );
		t._setSyntheticSpanTimings( spanStartTime, spanEndTime );
		return open( t, subflavour, false );
	}

	@Override
	public ITransaction createSyntheticTracingTransaction( String flavour, String subflavour, boolean makeCurrent,
			long startTime, long endTime )
	{
		TracingTransaction t = transit.buildTracingTransaction( null, flavour, isMaster(), true );
		t._setSyntheticTimings( startTime, endTime );
		return open( t, subflavour, makeCurrent );
	}

	@Override
	public ITransaction createSyntheticTracingTransaction( String flavour, String subflavour, boolean makeCurrent,
			long transactionStart, long transactionEnd, long spanStartTime, long spanEndTime )
	{
		TracingTransaction t = transit.buildTracingTransaction( null, flavour, isMaster(), true );
		t._setSyntheticTimings( transactionStart, transactionEnd );
		t._setSyntheticSpanTimings( spanStartTime, spanEndTime );
		return open( t, subflavour, makeCurrent );
	}

	private boolean isMaster()
	{
		return transit.getActiveTransaction() == null;
	}

	private ITransaction open( BaseTransaction t, String subflavour, boolean makeCurrent )
	{
		t.setSubFlavour( subflavour );
		transit.txnOpen( t, ETransactionStatus.RUNNING, makeCurrent );
		return new TransactionWrapper( t, transit );
	}

	/**
	 * @return a driver view that is excluded when JDBCUtils.isDriverExcluded says so for the class of
	 *         driver
	 */
	@Override
	public IFRDriver createJdbcDriverProxy( String url, Properties props, Object driver )
	{
		return new FRDriver( url, props, driver );
	}

	/**
	 * @return the active transaction of the calling thread, or null
	 */
	@Override
	public ITransaction currentTransaction()
	{
		BaseTransaction t = transit.getActiveTransaction();
		return t == null ? null : new TransactionWrapper( t, transit );
	}

	/**
	 * @param restored a BaseTransaction, or an ITransaction (returned as is)
	 * @return its ITransaction, or null for anything else
	 */
	@Override
	public ITransaction wrapTransaction( Object restored )
	{
		if ( restored instanceof ITransaction )
		{
			return (ITransaction) restored;
		}
		return restored instanceof BaseTransaction ? new TransactionWrapper( (BaseTransaction) restored, transit ) : null;
	}
}
