package com.valbevan.apm.transit.api;

/**
 * Renders a transaction for display.
 */
public interface ITransactionRenderer
{
}
