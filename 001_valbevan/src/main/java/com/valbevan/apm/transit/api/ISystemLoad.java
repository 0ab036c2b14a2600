package com.valbevan.apm.transit.api;

/**
 * Load figures of the system or of one flavour.
 */
public interface ISystemLoad
{
}
