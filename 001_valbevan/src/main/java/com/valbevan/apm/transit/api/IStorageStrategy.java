package com.valbevan.apm.transit.api;

/**
 * Where closed transactions of a flavour are kept.
 */
public interface IStorageStrategy
{
}
