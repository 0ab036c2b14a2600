/*
 * Builds one application name from the constructor's string, with source DEFAULT, and hands it out
 * for every transaction that Transit builds.
 */
package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.TransactionName;

/**
 * Application naming with one fixed default name.
 */
public class ApplicationNamingService implements IApplicationNamingService
{
	private final TransactionName defaultApplicationName;

	public ApplicationNamingService( String defaultApplicationName )
	{
		this.defaultApplicationName = new TransactionName( defaultApplicationName, TransactionName.Source.DEFAULT );
	}

	@Override
	public TransactionName getDefaultApplicationName()
	{
		// Each call returns the same instance, so every transaction shares this one name object.
		return defaultApplicationName;
	}
}
