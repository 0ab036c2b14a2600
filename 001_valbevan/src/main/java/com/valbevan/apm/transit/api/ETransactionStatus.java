package com.valbevan.apm.transit.api;

/**
 * Lifecycle status of a transaction: CREATED until it is opened, RUNNING while open, COMPLETED once
 * closed. REJECTED, KILLED and SOFT_KILLED mark a transaction that a gate or an operator stopped.
 */
public enum ETransactionStatus
{
	CREATED, RUNNING, COMPLETED, REJECTED, KILLED, SOFT_KILLED
}
