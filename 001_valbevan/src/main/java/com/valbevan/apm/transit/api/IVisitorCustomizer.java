package com.valbevan.apm.transit.api;

/**
 * Customizes the walk over transactions in a query.
 */
public interface IVisitorCustomizer
{
}
