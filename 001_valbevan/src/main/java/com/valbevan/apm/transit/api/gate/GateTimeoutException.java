package com.valbevan.apm.transit.api.gate;

/**
 * Thrown when a transaction waits at a gate longer than allowed.
 */
public class GateTimeoutException extends GateException
{
	public GateTimeoutException( String message )
	{
		super( message );
	}
}
