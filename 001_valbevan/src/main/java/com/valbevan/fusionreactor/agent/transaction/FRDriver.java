package com.valbevan.fusionreactor.agent.transaction;

import java.mixins.fusionreactor.api.JDBCUtils;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.util.Properties;

/**
 * The agent's view of a JDBC driver or connection, with the url and properties it was made with.
 */
public class FRDriver implements IFRDriver
{
	private final String url;
	private final Properties properties;
	private final Object driver;
	private final boolean excluded;

	public FRDriver( String url, Properties properties, Object driver )
	{
		this.url = url;
		this.properties = properties;
		this.driver = driver;
		this.excluded = JDBCUtils.isDriverExcluded( driver == null ? null : driver.getClass().getName() );
	}

	public String getUrl()
	{
		return url;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public Object getDriver()
	{
		return driver;
	}

	/**
	 * True when the driver's class is listed in fr.jdbcconnectionexcludeclasses.
	 */
	@Override
	public boolean isExcluded()
	{
		return excluded;
	}
}
