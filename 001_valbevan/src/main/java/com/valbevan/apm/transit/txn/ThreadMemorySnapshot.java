package com.valbevan.apm.transit.txn;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Bytes allocated by one thread.
 */
public class ThreadMemorySnapshot
{
	private final long allocatedBytes;

	public ThreadMemorySnapshot( long allocatedBytes )
	{
		this.allocatedBytes = allocatedBytes;
	}

	/**
	 * @return the bytes allocated so far by the calling thread, or -1 when the JVM does not measure
	 *         them
	 */
	public static long currentThreadAllocatedBytes()
	{
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		if ( bean instanceof com.sun.management.ThreadMXBean )
		{
			com.sun.management.ThreadMXBean sunBean = (com.sun.management.ThreadMXBean) bean;
			if ( sunBean.isThreadAllocatedMemorySupported() && sunBean.isThreadAllocatedMemoryEnabled() )
			{
				return sunBean.getThreadAllocatedBytes( Thread.currentThread().getId() );
			}
		}
		return -1;
	}

	public long getAllocatedBytes()
	{
		return allocatedBytes;
	}
}
