package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionSampledState;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A unit of work that the agent times: a web request, a JDBC statement, a callback... Transit builds,
 * opens and closes it; the master transaction of a thread holds the others as children.
 * <p>
 * Properties come in three stores: public ones (shown to users), internal ones (for the agent and
 * its plugins) and secure ones (obfuscated copies of public ones). Members starting with an
 * underscore are for the agent and its plugins only.
 */
public class BaseTransaction
{
	private final long transactionId;
	private final String fullTransactionId;
	private final long perFlavorTransactionId;
	private final String flavour;
	private volatile String subFlavour;
	private volatile String description;
	private volatile TransactionName transactionName;
	private volatile TransactionName applicationName;
	private volatile boolean master;
	private volatile boolean flat;
	private volatile ETransactionStatus status = ETransactionStatus.CREATED;

	private final Map<String, Object> properties = Collections.synchronizedMap( new HashMap<String, Object>() );
	private final Map<String, Object> internalProperties = Collections.synchronizedMap( new HashMap<String, Object>() );
	private final Map<String, Object> secureProperties = Collections.synchronizedMap( new HashMap<String, Object>() );

	private volatile BaseTransaction parent;
	private volatile BaseTransaction masterTransaction;
	private final List<BaseTransaction> children = new CopyOnWriteArrayList<>();
	private final AtomicInteger totalChildCount = new AtomicInteger();
	private final List<BaseTransaction> links = new CopyOnWriteArrayList<>();
	private volatile BaseTransaction leadingLink;

	private final List<String> customMetroSeries = new CopyOnWriteArrayList<>();
	private final List<Aggregate> aggregates = new CopyOnWriteArrayList<>();
	private final Map<String, Context> contexts = new ConcurrentHashMap<>();

	/** Epoch milliseconds; 0 until opened. */
	private volatile long startTime;
	private volatile long startNanos;
	/** Epoch milliseconds; 0 while open. */
	private volatile long endTime;
	/** -1 while open. */
	private volatile long durationNanos = -1;
	/** Given timings of a synthetic transaction, 0 when absent. */
	private volatile long syntheticStartTime;
	private volatile long syntheticEndTime;
	private volatile long syntheticSpanStartTime;
	private volatile long syntheticSpanEndTime;

	private volatile long threadId;
	private volatile String threadName;
	private volatile MemorySnapshot globalHeapStart;
	private volatile MemorySnapshot globalHeapEnd;
	private volatile long threadAllocatedStart = -1;
	private volatile ThreadMemorySnapshot threadMemorySnapshotDelta;

	private volatile Throwable trappedThrowable;
	private volatile boolean flaggedAsError;

	private volatile String traceID;
	private volatile String spanID;
	private volatile ETransactionSampledState sampledState = ETransactionSampledState.UNSAMPLED;
	private volatile Object trackedSpan;
	private final AtomicReference<Object> spanData = new AtomicReference<>();

	public BaseTransaction( long transactionId, String fullTransactionId, long perFlavorTransactionId, String flavour,
			boolean master )
	{
		this.transactionId = transactionId;
		this.fullTransactionId = fullTransactionId;
		this.perFlavorTransactionId = perFlavorTransactionId;
		this.flavour = flavour;
		this.master = master;
		this.transactionName = new TransactionName( null, TransactionName.Source.DEFAULT );
		this.applicationName = new TransactionName( null, TransactionName.Source.DEFAULT );
	}

	// ---- identity and naming

	public long getTransactionId()
	{
		return transactionId;
	}

	/**
	 * The id that is unique across Transit sessions: the session id and the transaction id.
	 */
	public String getFullTransactionId()
	{
		return fullTransactionId;
	}

	/**
	 * Sequence number of this transaction among the transactions of its flavour.
	 */
	public long getPerFlavorTransactionId()
	{
		return perFlavorTransactionId;
	}

	public String getFlavor()
	{
		return flavour;
	}

	public String getSubFlavour()
	{
		return subFlavour;
	}

	public void setSubFlavour( String subFlavour )
	{
		this.subFlavour = subFlavour;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * Never null: a transaction nobody named has a name of null from source DEFAULT.
	 */
	public TransactionName getTransactionName()
	{
		return transactionName;
	}

	public void setTransactionName( TransactionName transactionName )
	{
		this.transactionName = transactionName;
	}

	/**
	 * Never null once Transit has built the transaction.
	 */
	public TransactionName getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName( TransactionName applicationName )
	{
		this.applicationName = applicationName;
	}

	public ETransactionStatus getStatus()
	{
		return status;
	}

	/**
	 * A flat transaction is recorded as one unit; the flag is kept for the components that render it.
	 */
	public boolean isFlat()
	{
		return flat;
	}

	public void setFlat( boolean flat )
	{
		this.flat = flat;
	}

	public long getThreadId()
	{
		return threadId;
	}

	public String getThreadName()
	{
		return threadName;
	}

	/**
	 * Nothing in this agent inhibits the extended metrics of a transaction.
	 */
	public boolean _getInhibitExtendedMetrics()
	{
		return false;
	}

	// ---- properties

	/**
	 * Sets a public property; a null value removes it, a null key is ignored.
	 */
	public void setProperty( String key, Object value )
	{
		put( properties, key, value );
	}

	public Object getProperty( String key )
	{
		return key == null ? null : properties.get( key );
	}

	/**
	 * Stores the value under the key as given, null included.
	 */
	public void setPropertyUnsafe( String key, Object value )
	{
		properties.put( key, value );
	}

	public Object getPropertyUnsafe( String key )
	{
		return properties.get( key );
	}

	/**
	 * A copy of the public properties' names.
	 */
	public List<String> getPropertyNames()
	{
		return new ArrayList<String>( properties.keySet() );
	}

	public void setSecurePropertyUnsafe( String key, Object value )
	{
		secureProperties.put( key, value );
	}

	public Object getSecurePropertyUnsafe( String key )
	{
		return secureProperties.get( key );
	}

	/**
	 * Sets an internal property; a null value removes it, a null key is ignored.
	 */
	public void setInternalProperty( String key, Object value )
	{
		put( internalProperties, key, value );
	}

	public Object getInternalProperty( String key )
	{
		return key == null ? null : internalProperties.get( key );
	}

	public void removeInternalProperty( String key )
	{
		internalProperties.remove( key );
	}

	private static void put( Map<String, Object> store, String key, Object value )
	{
		if ( key == null )
		{
			return;
		}
		if ( value == null )
		{
			store.remove( key );
		}
		else
		{
			store.put( key, value );
		}
	}

	// ---- tree and links

	public BaseTransaction getParent()
	{
		return parent;
	}

	/**
	 * @return the root of this transaction's tree, or null for a root (a master has no master)
	 */
	public BaseTransaction getMasterTransaction()
	{
		return masterTransaction;
	}

	public boolean isMasterTransaction()
	{
		return master;
	}

	/**
	 * Sets whether this transaction is a master; Transit decides it when opening.
	 */
	public void _setMasterTransaction( boolean master )
	{
		this.master = master;
	}

	/**
	 * Makes child a direct child of this transaction: its parent becomes this one, its master this
	 * one's master (or this one, for a root), and every ancestor counts one more child.
	 */
	public void _addChild( BaseTransaction child )
	{
		if ( child.parent == this )
		{
			return;
		}
		child.parent = this;
		child.masterTransaction = masterTransaction != null ? masterTransaction : this;
		child.master = false;
		children.add( child );
		for ( BaseTransaction ancestor = this; ancestor != null; ancestor = ancestor.parent )
		{
			ancestor.totalChildCount.incrementAndGet();
		}
	}

	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	public List<BaseTransaction> getDirectChildren()
	{
		return Collections.unmodifiableList( children );
	}

	/**
	 * @return every descendant of the given flavour, depth first
	 */
	public List<BaseTransaction> getChildren( String flavour )
	{
		List<BaseTransaction> found = new ArrayList<>();
		collectChildren( flavour, found );
		return found;
	}

	private void collectChildren( String flavour, List<BaseTransaction> found )
	{
		for ( BaseTransaction child : children )
		{
			if ( flavour == null ? child.flavour == null : flavour.equals( child.flavour ) )
			{
				found.add( child );
			}
			child.collectChildren( flavour, found );
		}
	}

	/**
	 * @return the number of descendants ever attached below this transaction
	 */
	public int getTotalChildCount()
	{
		return totalChildCount.get();
	}

	/**
	 * @return the deepest transaction reached from this one through children that are still open,
	 *         the latest first; this one when no child is open
	 */
	public BaseTransaction getDeepestActiveChild()
	{
		for ( int i = children.size() - 1; i >= 0; i-- )
		{
			BaseTransaction child = children.get( i );
			if ( child.isOpen() )
			{
				return child.getDeepestActiveChild();
			}
		}
		return this;
	}

	/**
	 * Links other to this transaction; this transaction becomes other's leading link unless it has
	 * one already.
	 */
	public void _addLink( BaseTransaction other )
	{
		links.add( other );
		if ( other.leadingLink == null )
		{
			other.leadingLink = this;
		}
	}

	public List<BaseTransaction> getLinks()
	{
		return Collections.unmodifiableList( links );
	}

	/**
	 * @return the first transaction that linked to this one, or null
	 */
	public BaseTransaction getLeadingLink()
	{
		return leadingLink;
	}

	// ---- timings

	/**
	 * Start time in epoch milliseconds; 0 until opened.
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * End time in epoch milliseconds; 0 while open.
	 */
	public long getEndTime()
	{
		return endTime;
	}

	/**
	 * Duration in milliseconds; while open, the time elapsed so far.
	 */
	public long getDuration()
	{
		return TimeUnit.NANOSECONDS.toMillis( getDurationNanos() );
	}

	/**
	 * Duration in nanoseconds; while open, the time elapsed so far.
	 */
	public long getDurationNanos()
	{
		long duration = durationNanos;
		if ( duration >= 0 )
		{
			return duration;
		}
		return startTime == 0 ? 0 : elapsedNanos( System.currentTimeMillis() );
	}

	public boolean isOpen()
	{
		return status == ETransactionStatus.RUNNING;
	}

	/**
	 * Gives a synthetic transaction its timings (epoch milliseconds): it opens at start when start is
	 * above 0, and closes at end when end is not before the start. Call it before opening.
	 */
	public void _setSyntheticTimings( long start, long end )
	{
		this.syntheticStartTime = start;
		this.syntheticEndTime = end;
	}

	/**
	 * Gives a synthetic transaction the timings (epoch milliseconds) of its span, which replace its
	 * own timings when it is closed respecting synthetic timings.
	 */
	public void _setSyntheticSpanTimings( long start, long end )
	{
		this.syntheticSpanStartTime = start;
		this.syntheticSpanEndTime = end;
	}

	/**
	 * Marks the transaction open on the calling thread with the given status and sets its start
	 * time; a master also takes its memory figures.
	 *
	 * @return false if it was opened before
	 */
	public synchronized boolean _open( ETransactionStatus startStatus )
	{
		if ( status != ETransactionStatus.CREATED )
		{
			return false;
		}
		Thread thread = Thread.currentThread();
		threadId = thread.getId();
		threadName = thread.getName();
		startNanos = System.nanoTime();
		startTime = syntheticStartTime > 0 ? syntheticStartTime : System.currentTimeMillis();
		if ( master )
		{
			globalHeapStart = MemorySnapshot.capture();
			threadAllocatedStart = ThreadMemorySnapshot.currentThreadAllocatedBytes();
		}
		status = startStatus == null ? ETransactionStatus.RUNNING : startStatus;
		return true;
	}

	/**
	 * Sets the end time and duration and marks the transaction COMPLETED (a REJECTED, KILLED or
	 * SOFT_KILLED status is kept). A synthetic end time is used when it is not before the start;
	 * with respectSpanTimings, synthetic span timings replace both start and end.
	 *
	 * @return false if it was not open
	 */
	public synchronized boolean _close( boolean respectSpanTimings )
	{
		if ( status == ETransactionStatus.CREATED || durationNanos >= 0 )
		{
			return false;
		}
		long now = System.currentTimeMillis();
		if ( respectSpanTimings && syntheticSpanStartTime > 0 && syntheticSpanEndTime >= syntheticSpanStartTime )
		{
			startTime = syntheticSpanStartTime;
			endTime = syntheticSpanEndTime;
			durationNanos = TimeUnit.MILLISECONDS.toNanos( endTime - startTime );
		}
		else if ( syntheticEndTime > 0 && syntheticEndTime >= startTime )
		{
			endTime = syntheticEndTime;
			durationNanos = TimeUnit.MILLISECONDS.toNanos( endTime - startTime );
		}
		else
		{
			durationNanos = elapsedNanos( now );
			endTime = startTime + TimeUnit.NANOSECONDS.toMillis( durationNanos );
		}
		if ( master )
		{
			globalHeapEnd = MemorySnapshot.capture();
			long allocated = ThreadMemorySnapshot.currentThreadAllocatedBytes();
			// the delta only means something when the opening thread closes it
			if ( threadAllocatedStart >= 0 && allocated >= 0 && Thread.currentThread().getId() == threadId )
			{
				threadMemorySnapshotDelta = new ThreadMemorySnapshot( allocated - threadAllocatedStart );
			}
		}
		if ( status == ETransactionStatus.RUNNING )
		{
			status = ETransactionStatus.COMPLETED;
		}
		return true;
	}

	/**
	 * Time from the start to now: by the nano clock for a transaction that started when opened, by the
	 * wall clock for one given a synthetic start.
	 */
	private long elapsedNanos( long nowMillis )
	{
		if ( syntheticStartTime > 0 )
		{
			return TimeUnit.MILLISECONDS.toNanos( Math.max( 0, nowMillis - startTime ) );
		}
		return Math.max( 0, System.nanoTime() - startNanos );
	}

	// ---- memory, aggregates, contexts, metrics

	public MemorySnapshot getGlobalHeapStart()
	{
		return globalHeapStart;
	}

	public MemorySnapshot getGlobalHeapEnd()
	{
		return globalHeapEnd;
	}

	/**
	 * Bytes the opening thread allocated while this master was open; null for other transactions, or
	 * when it was closed on another thread or the JVM does not measure allocation.
	 */
	public ThreadMemorySnapshot getThreadMemorySnapshotDelta()
	{
		return threadMemorySnapshotDelta;
	}

	public void addAggregate( Aggregate aggregate )
	{
		aggregates.add( aggregate );
	}

	public List<Aggregate> getAggregates()
	{
		return Collections.unmodifiableList( aggregates );
	}

	/**
	 * @return the first aggregate with the given name, or null
	 */
	public Aggregate getAggregate( String name )
	{
		for ( Aggregate aggregate : aggregates )
		{
			if ( aggregate.getName().equals( name ) )
			{
				return aggregate;
			}
		}
		return null;
	}

	/**
	 * Keeps the context under its class name, replacing one of the same class.
	 */
	public void addContext( Context context )
	{
		contexts.put( context.getClass().getName(), context );
	}

	public Context getContext( String className )
	{
		return contexts.get( className );
	}

	/**
	 * Records the name of a metric series that this transaction counts towards.
	 */
	public void addCustomMetroSeries( String series )
	{
		customMetroSeries.add( series );
	}

	public List<String> getCustomMetroSeries()
	{
		return Collections.unmodifiableList( customMetroSeries );
	}

	// ---- errors

	public Throwable getTrappedThrowable()
	{
		return trappedThrowable;
	}

	/**
	 * Traps t on this transaction and, when t is not null, tells the error listeners of the running
	 * Transit, with the throwable trapped before as extra.
	 */
	public void setTrappedThrowable( Throwable t )
	{
		Throwable previous = trappedThrowable;
		trappedThrowable = t;
		ITransit transit = AgentImplementationHook.getTransit();
		if ( t != null && transit != null )
		{
			transit.fireTransactionErrorEvent( this, t, previous );
		}
	}

	public void setFlaggedAsError( boolean flaggedAsError )
	{
		this.flaggedAsError = flaggedAsError;
	}

	/**
	 * True when a throwable is trapped or the transaction was flagged as an error.
	 */
	public boolean isInError()
	{
		return flaggedAsError || trappedThrowable != null;
	}

	// ---- tracing

	public String getTraceID()
	{
		return traceID;
	}

	public void _setTraceID( String traceID )
	{
		this.traceID = traceID;
	}

	public String getSpanID()
	{
		return spanID;
	}

	public void _setSpanID( String spanID )
	{
		this.spanID = spanID;
	}

	public void _setSampledState( ETransactionSampledState sampledState )
	{
		this.sampledState = sampledState;
	}

	/**
	 * True when the span is shipped: its state is SAMPLED, or UNSAMPLED_ITT once the ITT processor
	 * took it.
	 */
	public boolean isSampled()
	{
		ETransactionSampledState state = sampledState;
		return state == ETransactionSampledState.SAMPLED || state == ETransactionSampledState.UNSAMPLED_ITT;
	}

	/**
	 * The span that the trace plugin tracks for this transaction, or null.
	 */
	public Object _getTrackedSpan()
	{
		return trackedSpan;
	}

	public void _setTrackedSpan( Object trackedSpan )
	{
		this.trackedSpan = trackedSpan;
	}

	public void _setSpanData( Object spanData )
	{
		this.spanData.set( spanData );
	}

	/**
	 * @return the span data, which is cleared in the same step so that it is handed out once
	 */
	public Object _getAndClearSpanData()
	{
		return spanData.getAndSet( null );
	}

	@Override
	public String toString()
	{
		return flavour + "[" + fullTransactionId + "]";
	}
}
