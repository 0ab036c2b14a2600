package com.valbevan.apm.transit.api;

import java.util.Map;

/**
 * Data that a component attaches to a transaction. A transaction keeps one context per class,
 * found again through BaseTransaction.getContext(class name).
 */
public class Context
{
	private final Map<String, Object> payload;

	public Context( Map<String, Object> payload )
	{
		this.payload = payload;
	}

	public Map<String, Object> getPayload()
	{
		return payload;
	}
}
