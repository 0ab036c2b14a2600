package com.valbevan.apm.transit.api;

/**
 * Transaction configuration of a Transit service.
 */
public interface ITxnConfiguration
{
}
