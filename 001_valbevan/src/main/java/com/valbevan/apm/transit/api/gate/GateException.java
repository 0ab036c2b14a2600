package com.valbevan.apm.transit.api.gate;

/**
 * Thrown when the gate chain cannot decide on a transaction.
 */
public class GateException extends Exception
{
	public GateException( String message )
	{
		super( message );
	}
}
