package com.valbevan.apm.transit.service;

/**
 * Gives common names to transactions so that master transactions are grouped.
 */
public interface ITransactionNamingService
{
}
