package com.valbevan.apm.transit;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ApplicationNamingService;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.service.TransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Transit service of the agent. Each thread has a stack of current transactions: the bottom one
 * is the thread's active master, each one above is a child of the one below it. Opened, closed and
 * error listeners are added and removed by the plugin host (add/remove methods below); one that
 * throws does not stop the others.
 * <p>
 * Creating a Transit makes it the one that AgentImplementationHook.getTransit() returns.
 */
public class Transit implements ITransit
{
	/** Number of closed transactions kept for lookup by id and for historical queries. */
	private static final int HISTORY_SIZE = 1000;

	private static final String DEFAULT_APPLICATION_NAME = "default";

	private static final Pattern LIKE_FILTER = Pattern.compile( "\\s*(\\S+)\\s+LIKE\\s+'(.*)'\\s*", Pattern.CASE_INSENSITIVE );

	/** Transactions that are current on a thread, bottom first; guarded by itself. */
	private static final class ThreadState
	{
		final Thread thread;
		final ArrayDeque<BaseTransaction> stack = new ArrayDeque<>();

		ThreadState( Thread thread )
		{
			this.thread = thread;
		}
	}

	private final UUID domainId = UUID.randomUUID();
	private final UUID sessionId = UUID.randomUUID();
	private final AtomicLong lastTransactionId = new AtomicLong();
	private final Map<String, AtomicLong> lastFlavourIds = new ConcurrentHashMap<>();

	private final ThreadLocal<ThreadState> threadStates = new ThreadLocal<ThreadState>()
	{
		@Override
		protected ThreadState initialValue()
		{
			return new ThreadState( Thread.currentThread() );
		}
	};
	/** Threads with at least one current transaction. */
	private final Map<Thread, ThreadState> activeThreads = new ConcurrentHashMap<>();
	/** The thread each current transaction is current on. */
	private final Map<BaseTransaction, ThreadState> currentOn = new ConcurrentHashMap<>();

	private final Map<Long, BaseTransaction> active = new ConcurrentHashMap<>();
	private final Map<Long, BaseTransaction> history = Collections.synchronizedMap( new LinkedHashMap<Long, BaseTransaction>()
	{
		@Override
		protected boolean removeEldestEntry( Map.Entry<Long, BaseTransaction> eldest )
		{
			return size() > HISTORY_SIZE;
		}
	} );
	private final Map<Object, BaseTransaction> asyncTransactions = Collections.synchronizedMap( new WeakHashMap<Object, BaseTransaction>() );

	private final List<ITransactionOpenedListener> openedListeners = new CopyOnWriteArrayList<>();
	private final List<ITransactionClosedListener> closedListeners = new CopyOnWriteArrayList<>();
	private final List<ITransactionErrorListener> errorListeners = new CopyOnWriteArrayList<>();

	private volatile int perMasterTxnLimit = Integer.MAX_VALUE;
	private final Map<String, Integer> perMasterTxnFlavorLimits = new ConcurrentHashMap<>();
	private final long slowThreshold = Long.getLong( "fr.gcs.datapack.longest.threshold", 500 );

	private final IApplicationNamingService applicationNamingService = new ApplicationNamingService( DEFAULT_APPLICATION_NAME );
	private final ITransactionNamingService transactionNamingService = new TransactionNamingService();

	public Transit()
	{
		AgentImplementationHook.setTransit( this );
	}

	// ---- listeners (fed by the plugin host)

	public void addOpenedListener( ITransactionOpenedListener listener )
	{
		openedListeners.add( listener );
	}

	public void removeOpenedListener( ITransactionOpenedListener listener )
	{
		openedListeners.remove( listener );
	}

	public void addClosedListener( ITransactionClosedListener listener )
	{
		closedListeners.add( listener );
	}

	public void removeClosedListener( ITransactionClosedListener listener )
	{
		closedListeners.remove( listener );
	}

	public void addErrorListener( ITransactionErrorListener listener )
	{
		errorListeners.add( listener );
	}

	public void removeErrorListener( ITransactionErrorListener listener )
	{
		errorListeners.remove( listener );
	}

	/**
	 * Every listener added, once each, whatever events it takes.
	 */
	@Override
	public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners()
	{
		Set<ITransactionLifecycleListener> all = new LinkedHashSet<>();
		all.addAll( openedListeners );
		all.addAll( closedListeners );
		all.addAll( errorListeners );
		return all;
	}

	@Override
	public List<ITransactionClosedListener> getClosedListeners()
	{
		return Collections.unmodifiableList( closedListeners );
	}

	@Override
	public void fireTransactionOpenedEvent( BaseTransaction txn )
	{
		for ( ITransactionOpenedListener listener : openedListeners )
		{
			try
			{
				listener.hasOpened( txn );
			}
			catch ( Throwable ignored )
			{
				// a failing listener must not reach the instrumented code
			}
		}
	}

	@Override
	public void fireTransactionErrorEvent( BaseTransaction t, Throwable error, Object errorContextObj )
	{
		for ( ITransactionErrorListener listener : errorListeners )
		{
			try
			{
				listener.setTrappedThrowable( t, error, errorContextObj );
			}
			catch ( Throwable ignored )
			{
				// a failing listener must not reach the instrumented code
			}
		}
	}

	private void fireTransactionClosedEvent( BaseTransaction txn )
	{
		for ( ITransactionClosedListener listener : closedListeners )
		{
			try
			{
				listener.hasClosed( txn );
			}
			catch ( Throwable ignored )
			{
				// a failing listener must not reach the instrumented code
			}
		}
	}

	// ---- building, opening and closing

	@Override
	public BaseTransaction buildTransaction( String name, String flavour, boolean isMaster )
	{
		long id = lastTransactionId.incrementAndGet();
		BaseTransaction t = "JDBCRequest".equals( flavour )
				? new JDBCMetricHolder( id, fullId( id ), nextFlavourId( flavour ), flavour, isMaster )
				: new BaseTransaction( id, fullId( id ), nextFlavourId( flavour ), flavour, isMaster );
		return named( t, name );
	}

	@Override
	public TracingTransaction buildTracingTransaction( String name, String flavour, boolean isMaster, boolean sample )
	{
		long id = lastTransactionId.incrementAndGet();
		return named( new TracingTransaction( id, fullId( id ), nextFlavourId( flavour ), flavour, isMaster, sample ), name );
	}

	private <T extends BaseTransaction> T named( T t, String name )
	{
		t.setTransactionName( new TransactionName( name, TransactionName.Source.DEFAULT ) );
		t.setApplicationName( applicationNamingService.getDefaultApplicationName() );
		return t;
	}

	private String fullId( long id )
	{
		return sessionId + ":" + id;
	}

	private long nextFlavourId( String flavour )
	{
		return lastFlavourIds.computeIfAbsent( String.valueOf( flavour ), f -> new AtomicLong() ).incrementAndGet();
	}

	@Override
	public void txnOpen( BaseTransaction t )
	{
		txnOpen( t, ETransactionStatus.RUNNING, true );
	}

	@Override
	public void txnOpen( BaseTransaction t, ETransactionStatus startStatus )
	{
		txnOpen( t, startStatus, true );
	}

	/**
	 * Opens t and notifies the opened listeners. A transaction without a parent becomes a child of the
	 * calling thread's active transaction, or a master when there is none.
	 *
	 * @param makeCurrent whether t becomes the active transaction of the calling thread
	 */
	public void txnOpen( BaseTransaction t, ETransactionStatus startStatus, boolean makeCurrent )
	{
		if ( t.getStatus() != ETransactionStatus.CREATED )
		{
			return;
		}
		ThreadState state = threadStates.get();
		if ( t.getParent() == null )
		{
			BaseTransaction parent;
			synchronized ( state )
			{
				parent = state.stack.peekLast();
			}
			if ( parent != null )
			{
				parent._addChild( t );
			}
			else
			{
				t._setMasterTransaction( true );
			}
		}
		if ( !t._open( startStatus ) )
		{
			return;
		}
		active.put( t.getTransactionId(), t );
		if ( makeCurrent )
		{
			synchronized ( state )
			{
				state.stack.addLast( t );
				currentOn.put( t, state );
				activeThreads.put( state.thread, state );
			}
		}
		fireTransactionOpenedEvent( t );
	}

	@Override
	public void txnClose( BaseTransaction t )
	{
		txnClose( t, false );
	}

	/**
	 * Closes t, from any thread, and notifies the closed listeners. If t is current on a thread, it
	 * and the transactions above it stop being current there.
	 *
	 * @param respectSyntheticTimings whether the synthetic span timings of t replace its own
	 */
	public void txnClose( BaseTransaction t, boolean respectSyntheticTimings )
	{
		if ( !t._close( respectSyntheticTimings ) )
		{
			return;
		}
		ThreadState state = currentOn.remove( t );
		if ( state != null )
		{
			synchronized ( state )
			{
				if ( state.stack.contains( t ) )
				{
					BaseTransaction top;
					do
					{
						top = state.stack.removeLast();
						currentOn.remove( top );
					}
					while ( top != t );
				}
				if ( state.stack.isEmpty() )
				{
					activeThreads.remove( state.thread, state );
				}
			}
		}
		fireTransactionClosedEvent( t );
		processTxnPostClosedEvent( t );
	}

	/**
	 * Moves the closed transaction from the active ones to the history.
	 */
	@Override
	public void processTxnPostClosedEvent( BaseTransaction txn )
	{
		addToHistory( txn );
		active.remove( txn.getTransactionId() );
	}

	@Override
	public BaseTransaction txnAddChild( String name, long parent_id, long txn_id, long when, boolean async )
			throws GateRejectionException, GateTimeoutException, GateException
	{
		BaseTransaction parent = getTransaction( parent_id );
		if ( parent == null )
		{
			return null;
		}
		BaseTransaction master = parent.getMasterTransaction() != null ? parent.getMasterTransaction() : parent;
		if ( master.getTotalChildCount() >= getPerMasterTxnLimit()
				|| master.getChildren( name ).size() >= getPerMasterTxnFlavorLimit( name ) )
		{
			return null;
		}
		BaseTransaction child = named( new BaseTransaction( txn_id, fullId( txn_id ), nextFlavourId( name ), name, false ), name );
		child._setSyntheticTimings( when, 0 );
		runGateChain( child );
		parent._addChild( child );
		txnOpen( child, ETransactionStatus.RUNNING, !async );
		return child;
	}

	@Override
	public void txnAddChild( long parentId, BaseTransaction child )
	{
		BaseTransaction parent = getTransaction( parentId );
		if ( parent != null )
		{
			parent._addChild( child );
		}
	}

	/**
	 * No gates are configured in this agent, so every transaction passes.
	 */
	@Override
	public void runGateChain( BaseTransaction txn ) throws GateRejectionException, GateTimeoutException
	{
	}

	// ---- lookups

	@Override
	public UUID getDomainId()
	{
		return domainId;
	}

	@Override
	public UUID getSessionId()
	{
		return sessionId;
	}

	@Override
	public BaseTransaction getActiveMasterTransaction( Thread t )
	{
		ThreadState state = activeThreads.get( t );
		if ( state == null )
		{
			return null;
		}
		BaseTransaction bottom;
		synchronized ( state )
		{
			bottom = state.stack.peekFirst();
		}
		if ( bottom == null || bottom.isMasterTransaction() )
		{
			return bottom;
		}
		return bottom.getMasterTransaction();
	}

	@Override
	public BaseTransaction getActiveMasterTransaction()
	{
		return getActiveMasterTransaction( Thread.currentThread() );
	}

	@Override
	public BaseTransaction getActiveTransaction()
	{
		ThreadState state = threadStates.get();
		synchronized ( state )
		{
			return state.stack.peekLast();
		}
	}

	@Override
	public int getCurrentActiveMasterCount()
	{
		return activeThreads.size();
	}

	/**
	 * @return the open transaction with this id, else the closed one kept in the history, else null
	 */
	@Override
	public BaseTransaction getTransaction( long txn )
	{
		BaseTransaction t = active.get( txn );
		return t != null ? t : history.get( txn );
	}

	@Override
	public List<BaseTransaction> query( String flavour, short flags )
	{
		return query( flavour, flags, null, null );
	}

	/**
	 * QUERY_ACTIVE and QUERY_HISTORICAL choose where to look; QUERY_MASTER and QUERY_SUB limit the
	 * result to masters or to children (neither: both). A null flavour matches every flavour. The
	 * customizer has nothing to customize here.
	 */
	@Override
	public List<BaseTransaction> query( String flavour, short flags, Comparator<BaseTransaction> order,
			IVisitorCustomizer customizer )
	{
		List<BaseTransaction> candidates = new ArrayList<>();
		if ( ( flags & QUERY_ACTIVE ) != 0 )
		{
			candidates.addAll( active.values() );
		}
		if ( ( flags & QUERY_HISTORICAL ) != 0 )
		{
			synchronized ( history )
			{
				candidates.addAll( history.values() );
			}
		}
		boolean masters = ( flags & QUERY_MASTER ) != 0;
		boolean subs = ( flags & QUERY_SUB ) != 0;
		List<BaseTransaction> found = new ArrayList<>();
		for ( BaseTransaction t : candidates )
		{
			if ( flavour != null && !flavour.equals( t.getFlavor() ) )
			{
				continue;
			}
			if ( ( masters || subs ) && !( t.isMasterTransaction() ? masters : subs ) )
			{
				continue;
			}
			found.add( t );
		}
		if ( order != null )
		{
			found.sort( order );
		}
		return found;
	}

	@Override
	public Set<String> getFlavors( short sourceType )
	{
		Set<String> flavours = new LinkedHashSet<>();
		for ( BaseTransaction t : query( null, sourceType ) )
		{
			flavours.add( t.getFlavor() );
		}
		return flavours;
	}

	@Override
	public Set<String> getSubFlavors( short sourceType, String flavour )
	{
		Set<String> subFlavours = new LinkedHashSet<>();
		for ( BaseTransaction t : query( flavour, sourceType ) )
		{
			subFlavours.add( t.getSubFlavour() );
		}
		return subFlavours;
	}

	@Override
	public List<BaseTransaction> locateByProperty( String property, Object value, short flags )
	{
		List<BaseTransaction> found = new ArrayList<>();
		for ( BaseTransaction t : query( null, flags ) )
		{
			if ( Objects.equals( t.getPropertyUnsafe( property ), value ) )
			{
				found.add( t );
			}
		}
		return found;
	}

	/**
	 * @param property a filter of the form {@code name LIKE 'pattern'}, where % matches any text and
	 *            _ any one character
	 */
	@Override
	public List<BaseTransaction> locateByProperty( String property, short flags ) throws TransitFilterSyntaxException
	{
		Matcher m = property == null ? null : LIKE_FILTER.matcher( property );
		if ( m == null || !m.matches() )
		{
			throw new TransitFilterSyntaxException( "Expected: name LIKE 'pattern', got: " + property );
		}
		StringBuilder regex = new StringBuilder();
		for ( char c : m.group( 2 ).toCharArray() )
		{
			regex.append( c == '%' ? ".*" : c == '_' ? "." : Pattern.quote( String.valueOf( c ) ) );
		}
		Pattern pattern = Pattern.compile( regex.toString(), Pattern.DOTALL );
		List<BaseTransaction> found = new ArrayList<>();
		for ( BaseTransaction t : query( null, flags ) )
		{
			Object value = t.getPropertyUnsafe( m.group( 1 ) );
			if ( value != null && pattern.matcher( String.valueOf( value ) ).matches() )
			{
				found.add( t );
			}
		}
		return found;
	}

	@Override
	public void removeFromHistory( BaseTransaction tx )
	{
		history.remove( tx.getTransactionId() );
	}

	@Override
	public void addToHistory( BaseTransaction tx )
	{
		history.put( tx.getTransactionId(), tx );
	}

	@Override
	public void addAsyncTransaction( Object key, BaseTransaction tx )
	{
		asyncTransactions.put( key, tx );
	}

	@Override
	public BaseTransaction getAsyncTransaction( Object key )
	{
		return asyncTransactions.get( key );
	}

	// ---- limits and thresholds

	@Override
	public void setPerMasterTransactionLimit( int num )
	{
		perMasterTxnLimit = num;
	}

	@Override
	public void setPerMasterTransactionLimit( String flavour, int num )
	{
		perMasterTxnFlavorLimits.put( flavour, num );
	}

	@Override
	public int getPerMasterTxnLimit()
	{
		return perMasterTxnLimit;
	}

	/**
	 * The limit set for the flavour, else the limit for all flavours.
	 */
	@Override
	public int getPerMasterTxnFlavorLimit( String flavor )
	{
		Integer limit = flavor == null ? null : perMasterTxnFlavorLimits.get( flavor );
		return limit != null ? limit : perMasterTxnLimit;
	}

	/**
	 * One threshold (ms) for every flavour: fr.gcs.datapack.longest.threshold, 500 by default, the one
	 * the ITT processor uses.
	 */
	@Override
	public int getPerFlavorSlowThreshold( String flavor )
	{
		return (int) slowThreshold;
	}

	// ---- parts this agent does not have: no renderers, stream interposers, load figures, storage
	// strategies or transaction configuration are installed

	@Override
	public ITransactionRenderer getRenderer( BaseTransaction tx )
	{
		return null;
	}

	@Override
	public ITransactionRenderer getRenderer( String flavour )
	{
		return null;
	}

	@Override
	public IContextRenderer getRenderer( Context contextObject )
	{
		return null;
	}

	/**
	 * Returns the stream unmodified: this agent records no stream data.
	 */
	@Override
	public InputStream getInterposedInputStream( InputStream realStream, String resource )
	{
		return realStream;
	}

	/**
	 * Returns the stream unmodified: this agent records no stream data.
	 */
	@Override
	public OutputStream getInterposedOutputStream( OutputStream realStream, String resource )
	{
		return realStream;
	}

	@Override
	public ISystemLoad getSystemLoad()
	{
		return null;
	}

	@Override
	public ISystemLoad getSystemLoad( String flavour, short sourceType )
	{
		return null;
	}

	@Override
	public IStorageStrategy getStorageStrategyForFlavour( String flavor )
	{
		return null;
	}

	@Override
	public IStorageStrategy getStorageStrategyFromId( String id )
	{
		return null;
	}

	@Override
	public ITxnConfiguration getConfiguration()
	{
		return null;
	}

	@Override
	public IApplicationNamingService getApplicationNamingService()
	{
		return applicationNamingService;
	}

	@Override
	public ITransactionNamingService getTransactionNamingService()
	{
		return transactionNamingService;
	}
}
