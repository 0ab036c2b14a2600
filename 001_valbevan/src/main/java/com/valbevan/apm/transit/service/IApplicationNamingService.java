package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.TransactionName;

/**
 * Names the application that transactions belong to.
 */
public interface IApplicationNamingService
{
	/**
	 * @return the name given to transactions that no component names otherwise
	 */
	TransactionName getDefaultApplicationName();
}
