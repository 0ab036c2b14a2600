package com.valbevan.apm.transit.txn;

/**
 * A transaction or application name, with the source that gave it.
 */
public class TransactionName
{
	/**
	 * Who named the transaction. The ITransaction forms pass the constant's name as a string.
	 */
	public enum Source
	{
		DEFAULT, FRAMEWORK, API, APPLICATION, WITHSPANANNOTATION
	}

	private final String name;
	private final Source source;

	public TransactionName( String name, Source source )
	{
		this.name = name;
		this.source = source;
	}

	public String getName()
	{
		return name;
	}

	public Source getSource()
	{
		return source;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
