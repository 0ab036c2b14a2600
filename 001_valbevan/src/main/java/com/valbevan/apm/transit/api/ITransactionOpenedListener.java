package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Told by Transit when a transaction has been opened, after its start time is set.
 */
public interface ITransactionOpenedListener extends ITransactionLifecycleListener
{
	void hasOpened( BaseTransaction transaction );
}
