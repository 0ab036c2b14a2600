/*
 * Adapts a BaseTransaction to ITransaction by forwarding each call to it. Closing, and resolving
 * ids for link and addChild, go through the shared Transit; every other call touches the
 * BaseTransaction directly. TransactionFactory makes a new wrapper each time one is asked for, so
 * several wrappers may hold the same BaseTransaction. unwrap hands that BaseTransaction back so
 * that two wrapped transactions can be related.
 */
package com.valbevan.fusionreactor.agent.transaction;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

import java.management.fusionreactor.ITransaction;

/**
 * The boot-class-path view (ITransaction) of a BaseTransaction; closing and linking go through the
 * Transit service that the factory was given.
 */
public class TransactionWrapper implements ITransaction
{
	private final BaseTransaction transaction;
	private final Transit transit;

	public TransactionWrapper( BaseTransaction transaction, Transit transit )
	{
		this.transaction = transaction;
		this.transit = transit;
	}

	@Override
	public long getTransactionId()
	{
		return transaction.getTransactionId();
	}

	@Override
	public void setSubFlavour( String sub )
	{
		transaction.setSubFlavour( sub );
	}

	@Override
	public void setDescription( String desc )
	{
		transaction.setDescription( desc );
	}

	@Override
	public void setProperty( String key, Object value )
	{
		transaction.setProperty( key, value );
	}

	@Override
	public void setInternalProperty( String key, Object value )
	{
		transaction.setInternalProperty( key, value );
	}

	@Override
	public void close()
	{
		transit.txnClose( transaction );
	}

	@Override
	public void closeAndRespectSyntheticTimings()
	{
		// Differs from close only in passing true to txnClose, which selects the synthetic-timings
		// behaviour.
		transit.txnClose( transaction, true );
	}

	/**
	 * Links the transaction with this id, if Transit still knows it.
	 */
	@Override
	public void link( long id )
	{
		// An id that Transit no longer resolves is silently ignored.
		BaseTransaction other = transit.getTransaction( id );
		if ( other != null )
		{
			transaction._addLink( other );
		}
	}

	@Override
	public void link( ITransaction txn )
	{
		// txn must unwrap to a BaseTransaction, as another TransactionWrapper does; anything else
		// fails the cast with ClassCastException.
		transaction._addLink( (BaseTransaction) txn.unwrap() );
	}

	/**
	 * Attaches the transaction with this id, if Transit still knows it, as a child.
	 */
	@Override
	public void addChild( long txnId )
	{
		// As with link(long), an unknown id adds nothing.
		BaseTransaction child = transit.getTransaction( txnId );
		if ( child != null )
		{
			transaction._addChild( child );
		}
	}

	@Override
	public void addChild( ITransaction txn )
	{
		// Same cast rule as link(ITransaction).
		transaction._addChild( (BaseTransaction) txn.unwrap() );
	}

	@Override
	public void setTrappedThrowable( Throwable t )
	{
		transaction.setTrappedThrowable( t );
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public <T> T getInternalProperty( String name )
	{
		return (T) transaction.getInternalProperty( name );
	}

	/**
	 * This agent has no per-transaction configuration: the default is returned.
	 */
	@Override
	public <T> T getConfiguration( String key, T def )
	{
		return def;
	}

	@Override
	public Throwable getTrappedThrowable()
	{
		return transaction.getTrappedThrowable();
	}

	@Override
	public void removeInternalProperty( String name )
	{
		transaction.removeInternalProperty( name );
	}

	@Override
	public String getDescription()
	{
		return transaction.getDescription();
	}

	@Override
	public String getFlavour()
	{
		return transaction.getFlavor();
	}

	@Override
	public String getSubFlavour()
	{
		return transaction.getSubFlavour();
	}

	@Override
	public String getApplicationName()
	{
		return transaction.getApplicationName().getName();
	}

	/**
	 * @param method the name of a TransactionName.Source constant; any other value gives DEFAULT
	 */
	@Override
	public void setApplicationName( String app, String method )
	{
		transaction.setApplicationName( new TransactionName( app, source( method ) ) );
	}

	/**
	 * @param method the name of a TransactionName.Source constant; any other value gives DEFAULT
	 */
	@Override
	public void setTransactionName( String txnName, String method )
	{
		transaction.setTransactionName( new TransactionName( txnName, source( method ) ) );
	}

	private static TransactionName.Source source( String method )
	{
		// Matching is exact and case-sensitive: "DEFAULT" matches, while "default" or null falls
		// through to DEFAULT.
		for ( TransactionName.Source source : TransactionName.Source.values() )
		{
			if ( source.name().equals( method ) )
			{
				return source;
			}
		}
		return TransactionName.Source.DEFAULT;
	}

	@Override
	public void setFlat( boolean flat )
	{
		transaction.setFlat( flat );
	}

	@Override
	public ITransaction getDeepestActiveChild()
	{
		// Wraps the child with the same Transit, so closing it behaves as it does for this
		// wrapper.
		return new TransactionWrapper( transaction.getDeepestActiveChild(), transit );
	}

	@Override
	public Object unwrap()
	{
		return transaction;
	}

	@Override
	public Object getProperty( String key )
	{
		return transaction.getProperty( key );
	}

	@Override
	public void setFlaggedAsError( boolean flaggedAsError )
	{
		transaction.setFlaggedAsError( flaggedAsError );
	}

	@Override
	public long getStartTime()
	{
		return transaction.getStartTime();
	}

	@Override
	public long getEndTime()
	{
		return transaction.getEndTime();
	}

	@Override
	public long getDuration()
	{
		return transaction.getDuration();
	}

	@Override
	public boolean hasParentTransaction()
	{
		// A master transaction, which has no parent, gives false.
		return transaction.getParent() != null;
	}
}
