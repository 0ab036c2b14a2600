package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * The transaction of one JDBC statement (flavour JDBCRequest), with what the statement ran.
 */
public class JDBCMetricHolder extends BaseTransaction
{
	private volatile String databaseSourceName;
	private volatile String sqlCommand = "";
	private volatile String tableName;
	private volatile String printableStatement;
	private volatile String secureDescription;
	private volatile Map<Object, Object> explanation;

	public JDBCMetricHolder( long transactionId, String fullTransactionId, long perFlavorTransactionId, String flavour,
			boolean master )
	{
		super( transactionId, fullTransactionId, perFlavorTransactionId, flavour, master );
	}

	public String getDatabaseSourceName()
	{
		return databaseSourceName;
	}

	public void setDatabaseSourceName( String databaseSourceName )
	{
		this.databaseSourceName = databaseSourceName;
	}

	/**
	 * The SQL command word, such as "select"; empty when unknown.
	 */
	public String getSqlCommand()
	{
		return sqlCommand;
	}

	public void setSqlCommand( String sqlCommand )
	{
		this.sqlCommand = sqlCommand == null ? "" : sqlCommand;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName( String tableName )
	{
		this.tableName = tableName;
	}

	/**
	 * The statement with its parameter values.
	 */
	public String getPrintableStatement()
	{
		return printableStatement;
	}

	public void setPrintableStatement( String printableStatement )
	{
		this.printableStatement = printableStatement;
	}

	/**
	 * The statement with its literal values obfuscated.
	 */
	public String getSecureDescription()
	{
		return secureDescription;
	}

	public void setSecureDescription( String secureDescription )
	{
		this.secureDescription = secureDescription;
	}

	/**
	 * The database's explanation (query plan) of the statement: tables under "table0", "table1"...
	 */
	public Map<Object, Object> getExplanation()
	{
		return explanation;
	}

	public void setExplanation( Map<Object, Object> explanation )
	{
		this.explanation = explanation;
	}
}
