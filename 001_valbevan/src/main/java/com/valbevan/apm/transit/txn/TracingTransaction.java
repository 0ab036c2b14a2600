package com.valbevan.apm.transit.txn;

/**
 * A transaction whose span its creator starts through the trace API, instead of the trace plugin
 * starting one when the transaction opens.
 */
public class TracingTransaction extends BaseTransaction
{
	private final boolean sample;

	public TracingTransaction( long transactionId, String fullTransactionId, long perFlavorTransactionId, String flavour,
			boolean master, boolean sample )
	{
		super( transactionId, fullTransactionId, perFlavorTransactionId, flavour, master );
		this.sample = sample;
	}

	/**
	 * Whether the creator asked for this transaction to be sampled (forwarded).
	 */
	public boolean shouldSample()
	{
		return sample;
	}
}
