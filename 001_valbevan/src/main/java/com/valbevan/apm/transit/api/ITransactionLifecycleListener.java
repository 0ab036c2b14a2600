package com.valbevan.apm.transit.api;

/**
 * Common type of the listeners that Transit notifies of transaction events (opened, closed, error).
 */
public interface ITransactionLifecycleListener
{
}
