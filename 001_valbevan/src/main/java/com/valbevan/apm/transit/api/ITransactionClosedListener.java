package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Told by Transit when a transaction has been closed, after its end time and duration are set.
 */
public interface ITransactionClosedListener extends ITransactionLifecycleListener
{
	void hasClosed( BaseTransaction transaction );
}
