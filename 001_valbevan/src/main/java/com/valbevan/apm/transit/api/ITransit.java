package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Central service for opening, closing, querying and linking transactions. Each thread has at most
 * one active master transaction, with child transactions beneath it.
 */
public interface ITransit
{
	/**
	 * When processing incoming names (form fields or file content) that we wish to use as tags with Transit we need to
	 * sanitise the names to remove characters that would confuse our query language. The replacement characters define
	 * how these are converted: INVALID_CHARACTER is replaced with REPLACE_CHARACTER.
	 */
	public static final String REPLACE_CHARACTER = ".";

	/**
	 * A tag name such as "a/b" is stored as "a.b", because INVALID_CHARACTER would confuse the
	 * query language.
	 */
	public static final String INVALID_CHARACTER = "/";

	/**
	 * Each QUERY_* flag is a distinct bit, so flags combine with bitwise OR. For example,
	 * QUERY_ACTIVE | QUERY_HISTORICAL is 0x3 and QUERY_SUB alone is 0x8.
	 */
	public static final short QUERY_ACTIVE = 0x1;
	public static final short QUERY_HISTORICAL = 0x1 << 1;
	public static final short QUERY_MASTER = 0x1 << 2;
	public static final short QUERY_SUB = 0x1 << 3;

	/**
	 * In a cluster each session ID must be unique to a server. Use this value whenever looking for a remote
	 * transaction.
	 *
	 * @return
	 */
	public abstract UUID getDomainId();

	/**
	 * Must be unique, each Transit instance should have a unique session ID. In a cluster each session ID must be
	 * unique to a server. Use this value whenever looking for a remote transaction.
	 *
	 * @return
	 */
	public abstract UUID getSessionId();

	/**
	 * Same as the no-argument form, but looks up the given thread rather than the calling one.
	 */
	public abstract BaseTransaction getActiveMasterTransaction( Thread t );

	/**
	 * Get the active master transaction on the current thread.
	 *
	 * @return
	 */
	public abstract BaseTransaction getActiveMasterTransaction();

	/**
	 * Get the active transaction on the current thread. This will return deepest active child of the active master
	 * (where master = getActiveMasterTransaction).
	 *
	 * @return
	 */
	public abstract BaseTransaction getActiveTransaction();

	public abstract int getCurrentActiveMasterCount();

	/**
	 * Get a transaction by its transaction id.
	 *
	 * @param txn
	 *
	 * @return
	 */
	public abstract BaseTransaction getTransaction(long txn);

	/**
	 * The flags argument takes QUERY_* bits combined with OR.
	 */
	public abstract List<BaseTransaction> query( final String flavour, final short flags );

	public abstract List<BaseTransaction> query( final String flavour, final short flags, final Comparator<BaseTransaction> order,
			final IVisitorCustomizer customizer );

	public abstract Set<String> getFlavors( final short sourceType );

	public abstract Set<String> getSubFlavors( final short sourceType, final String flavour );

	public abstract void setPerMasterTransactionLimit( final int num );

	public abstract void setPerMasterTransactionLimit( final String flavour, final int num );

	/**
	 * find transactions that match this property.
	 *
	 * @param property
	 * @param value
	 * @param flags
	 * @return
	 */
	public abstract List<BaseTransaction> locateByProperty( final String property, final Object value, final short flags );

	/**
	 * Find transactions that SQL like query on property matches.
	 *
	 * @param property
	 * @param flags
	 * @return
	 */
	public abstract List<BaseTransaction> locateByProperty( final String property, final short flags )
			throws TransitFilterSyntaxException;

	/**
	 * Opens the transaction. See also txnOpen(BaseTransaction, ETransactionStatus).
	 */
	public abstract void txnOpen( final BaseTransaction t );

	/**
	 * Notify all components that this transaction has been opened. Should not be called twice for the same transaction.
	 */
	public abstract void txnOpen( final BaseTransaction t, ETransactionStatus startStatus );

	/**
	 * Builds a transaction with the specified flavor - the base transaction will be either one of its derivatives (e. g
	 * a servlet transaction, JMX transaction od similar)
	 */
	public abstract BaseTransaction buildTransaction( final String name, final String flavour, final boolean isMaster );

	/**
	 * Builds a Tracing transaction
	 *
	 * @param name
	 * @param flavour
	 * @param isMaster
	 * @param sample
	 *
	 * @return
	 */
	public TracingTransaction buildTracingTransaction( final String name, final String flavour,
			final boolean isMaster, final boolean sample );


	/**
	 * Notify all components that this transaction has been closed. Cannot be called twice for the same transaction.
	 */
	public abstract void txnClose( final BaseTransaction t );

	/**
	 * Remove <code>tx</code> from history.
	 *
	 * @param tx
	 */
	public abstract void removeFromHistory( BaseTransaction tx );

	/**
	 * Add <code>tx</code> to the history.
	 *
	 * @param tx
	 */
	public abstract void addToHistory( BaseTransaction tx );

	public abstract Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners();

	public abstract List<ITransactionClosedListener> getClosedListeners();

	/**
	 * Notify all active transactions that an error has been thrown.
	 *
	 * @param t
	 * @param error
	 * @param errorContextObj
	 */
	public abstract void fireTransactionErrorEvent( final BaseTransaction t, final Throwable error,
			final Object errorContextObj );

	/**
	 * Register child with Transit, notifying components as necessary.
	 *
	 * @param name
	 *
	 * @return A new child transaction, or null if max nodes per request for this transaction has been reached and the
	 * accounting of this child will be on the parent.
	 *
	 * @throws GateRejectionException
	 */
	public abstract BaseTransaction txnAddChild( final String name, final long parent_id, final long txn_id, final long when, final boolean async )
			throws GateRejectionException, GateTimeoutException, GateException;

	/**
	 * Attaches an already built child under the transaction with id parentId. The other overload
	 * builds the child itself and may return null.
	 */
	public abstract void txnAddChild( final long parentId, final BaseTransaction child );

	public abstract int getPerMasterTxnLimit();

	public abstract int getPerMasterTxnFlavorLimit( final String flavor );

	public abstract int getPerFlavorSlowThreshold( String flavor );

	public abstract ITransactionRenderer getRenderer( final BaseTransaction tx );

	public abstract ITransactionRenderer getRenderer( final String flavour );

	public abstract IContextRenderer getRenderer( final Context contextObject );


	/**
	 * If there is a transaction in scope on the current thread, wrap the InputStream with an interposed version that
	 * records data on the current transaction. Returns the input stream unmodified if there is no transaction in scope.
	 * The stream is consumable only (no marks and resets).
	 */
	public abstract InputStream getInterposedInputStream( final InputStream realStream, final String resource );

	/**
	 * Same as above for output streams.
	 */
	public abstract OutputStream getInterposedOutputStream( final OutputStream realStream, final String resource );

	public abstract ISystemLoad getSystemLoad();

	public abstract ISystemLoad getSystemLoad(String flavour, short sourceType);


	/**
	 * Each transaction is subject to a configurable set of constraints. Each component needs to call this first and
	 * depending on the exception thrown handle the case correctly.
	 *
	 * @param txn
	 */
	public abstract void runGateChain( BaseTransaction txn ) throws GateRejectionException, GateTimeoutException;

	/**
	 * get the storage strategy by transaction flavor
	 *
	 * @param flavor
	 *
	 * @return the storage strategy this transaction should be added to
	 */
	public abstract IStorageStrategy getStorageStrategyForFlavour( String flavor );

	/**
	 * Get storage strategy by storage id
	 *
	 * @param id Storage ID e.g. base
	 *
	 * @return relevant storage strategy
	 */
	public abstract IStorageStrategy getStorageStrategyFromId( String id );

	/**
	 * Get the application naming service. Used to reverse lookup application names.
	 *
	 * @return
	 */
	public abstract IApplicationNamingService getApplicationNamingService();

	/**
	 * Get the transaction naming service. Used to get common names for markers so that master transactions are grouped
	 * properly
	 *
	 * @return
	 */
	public abstract ITransactionNamingService getTransactionNamingService();

	/**
	 * Use the same key with getAsyncTransaction to fetch the transaction again.
	 */
	public abstract void addAsyncTransaction(Object key, BaseTransaction tx);

	public abstract BaseTransaction getAsyncTransaction(Object key);

	public abstract ITxnConfiguration getConfiguration();

	/**
	 * Declared without modifiers, these are still public and abstract, as every interface method
	 * is.
	 */
	void processTxnPostClosedEvent( BaseTransaction txn );

	void fireTransactionOpenedEvent( BaseTransaction txn );
}
