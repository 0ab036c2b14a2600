package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;

/**
 * Static access to the running Transit service for code that is not handed it.
 */
public final class AgentImplementationHook
{
	private static volatile ITransit transit;

	private AgentImplementationHook()
	{
	}

	/**
	 * @return the running Transit service, or null before one is created
	 */
	public static ITransit getTransit()
	{
		return transit;
	}

	public static void setTransit( ITransit transit )
	{
		AgentImplementationHook.transit = transit;
	}
}
