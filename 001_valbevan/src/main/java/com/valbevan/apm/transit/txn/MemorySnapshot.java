package com.valbevan.apm.transit.txn;

/**
 * Heap figures of the JVM at one moment, in bytes.
 */
public class MemorySnapshot
{
	private final long free;
	private final long max;
	private final long total;

	public MemorySnapshot( long free, long max, long total )
	{
		this.free = free;
		this.max = max;
		this.total = total;
	}

	/**
	 * @return the heap figures of this JVM now
	 */
	public static MemorySnapshot capture()
	{
		Runtime runtime = Runtime.getRuntime();
		return new MemorySnapshot( runtime.freeMemory(), runtime.maxMemory(), runtime.totalMemory() );
	}

	public long getFree()
	{
		return free;
	}

	public long getMax()
	{
		return max;
	}

	public long getTotal()
	{
		return total;
	}

	public long getUsed()
	{
		return total - free;
	}

	/**
	 * Used heap as a percentage of the maximum heap.
	 */
	public double getUsedPercent()
	{
		return max <= 0 ? 0 : getUsed() * 100.0 / max;
	}
}
