package com.valbevan.apm.transit.api.gate;

/**
 * Thrown when a gate rejects a transaction.
 */
public class GateRejectionException extends GateException
{
	public GateRejectionException( String message )
	{
		super( message );
	}
}
