package com.valbevan.apm.transit.api;

/**
 * Renders a transaction context for display.
 */
public interface IContextRenderer
{
}
