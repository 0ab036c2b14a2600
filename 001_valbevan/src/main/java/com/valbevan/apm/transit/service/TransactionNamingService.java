package com.valbevan.apm.transit.service;

/**
 * Transaction naming that adds no names of its own: transactions keep the names they are given.
 */
public class TransactionNamingService implements ITransactionNamingService
{
}
