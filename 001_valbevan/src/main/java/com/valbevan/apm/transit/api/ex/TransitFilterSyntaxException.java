package com.valbevan.apm.transit.api.ex;

/**
 * Thrown when a Transit property filter cannot be parsed.
 */
public class TransitFilterSyntaxException extends Exception
{
	public TransitFilterSyntaxException( String message )
	{
		super( message );
	}
}
