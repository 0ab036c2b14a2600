package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Told by Transit when a throwable is trapped on a transaction.
 */
public interface ITransactionErrorListener extends ITransactionLifecycleListener
{
	/**
	 * @param transaction the transaction the throwable was trapped on
	 * @param t the throwable
	 * @param extra context of the error: the throwable trapped before, when set through
	 *            BaseTransaction.setTrappedThrowable
	 */
	void setTrappedThrowable( BaseTransaction transaction, Throwable t, Object extra );
}
