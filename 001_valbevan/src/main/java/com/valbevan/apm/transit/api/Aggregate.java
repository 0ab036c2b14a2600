package com.valbevan.apm.transit.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Running statistics (count, sum, min, max, mean) of the values added under one name on a
 * transaction, for example the execution times of its JDBC children.
 */
public class Aggregate
{
	private final String id;
	private final String name;
	private long count;
	private double sum;
	private double min;
	private double max;

	public Aggregate( String id, String name )
	{
		this.id = id;
		this.name = name;
	}

	public synchronized void add( double value )
	{
		if ( count == 0 || value < min )
		{
			min = value;
		}
		if ( count == 0 || value > max )
		{
			max = value;
		}
		count++;
		sum += value;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public synchronized long getCount()
	{
		return count;
	}

	public synchronized double getSum()
	{
		return sum;
	}

	public synchronized double getMin()
	{
		return min;
	}

	public synchronized double getMax()
	{
		return max;
	}

	/**
	 * 0 while nothing has been added.
	 */
	public synchronized double getMean()
	{
		return count == 0 ? 0 : sum / count;
	}

	public synchronized Map<String, Object> asJsonObject()
	{
		Map<String, Object> json = new LinkedHashMap<>();
		json.put( "count", count );
		json.put( "sum", sum );
		json.put( "min", min );
		json.put( "max", max );
		json.put( "mean", getMean() );
		return json;
	}
}
