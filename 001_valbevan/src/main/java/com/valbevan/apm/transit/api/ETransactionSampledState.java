package com.valbevan.apm.transit.api;

/**
 * Whether the span of a transaction is shipped. UNSAMPLED_ITT marks an unsampled span that the ITT
 * processor chose to ship anyway.
 */
public enum ETransactionSampledState
{
	UNSAMPLED, SAMPLED, UNSAMPLED_ITT
}
