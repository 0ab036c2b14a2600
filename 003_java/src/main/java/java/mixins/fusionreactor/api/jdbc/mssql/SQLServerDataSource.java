/*
 * Wraps connection creation on the SQL Server data source so that a new connection can carry
 * driver metadata from the transaction factory. getConnectionInternal first gets the connection
 * through $fr$getConnectionInternal. It returns that connection unchanged if the class is
 * excluded, the connection is not a JdbcConnection.IConnection, there is no factory, or the
 * factory gives no proxy or an excluded one. Otherwise the URL and properties read through the two
 * $fr$ getters go to createJdbcDriverProxy, and the proxy it returns is set on the connection.
 */
package java.mixins.fusionreactor.api.jdbc.mssql;

import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.JDBCUtils;
import java.mixins.fusionreactor.api.MixinUtils;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.mixins.fusionreactor.api.jdbc.JdbcConnection;
import java.util.Properties;

@ClassMatcher(
		value = "com/microsoft/sqlserver/jdbc/SQLServerDataSource", 
		interfaceType = SQLServerDataSource.ISQLServerDataSource.class, 
		systemKey = "fr.mixin.sql.server.datasource"
	)
public class SQLServerDataSource {
 
	public static interface ISQLServerDataSource {
		Properties $fr$getProperties();
		String $fr$getDataSource();
	}
	
	private class Proxy$SQLServerPooledConnection {} 
	private class Proxy$SQLException extends Exception {} 
	private class Proxy$SQLServerConnection {} 
	
	@FieldGetter("connectionProps")
	Properties $fr$getProperties() {
		return null;
	}
	
	@FieldGetter("dataSourceURL")
	String $fr$getDataSource() {
		return null;
	}

	@MethodReplacer(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/jdbc/mssql/SQLServerDataSource$Proxy$SQLServerConnection", newName = "com/microsoft/sqlserver/jdbc/SQLServerConnection"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/jdbc/mssql/SQLServerDataSource$Proxy$SQLException", newName = "java/sql/SQLException"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/jdbc/mssql/SQLServerDataSource$Proxy$SQLServerPooledConnection", newName = "com/microsoft/sqlserver/jdbc/SQLServerPooledConnection")
		})
	Proxy$SQLServerConnection getConnectionInternal(String user, String password,
			Proxy$SQLServerPooledConnection pooledConn) throws Proxy$SQLException {
		// The connection is created before any check, so every early return hands back the same
		// object this call produced.
		Proxy$SQLServerConnection conn = $fr$getConnectionInternal(user, password, pooledConn);
		
		Class<?> clazz = getClass();
		// Exclusion is tested on the runtime class name, so a subclass is judged by its own name.
		if(JDBCUtils.isDriverExcluded(clazz.getName())){
			MixinUtils.debugLogInfo("DataSource is excluded " + clazz.getName());
			return conn;
		}
		
		if(conn instanceof JdbcConnection.IConnection) {			
			ITransactionFactory fac = Management.getTransactionFactory();
			if(fac == null) {
				return conn;
			}
			
			String url = $fr$getDataSource();
			Properties props = $fr$getProperties();
			if(url == null && props != null) {
				String host = props.getProperty("serverName");
				String port = props.getProperty("portNumber");
				String name = props.getProperty("databaseName");
				
				url = "jdbc:sqlserver://" + (host == null ? "" : host) + (port == null ? "" : ":" + port) + (name == null ? "" : ";databaseName=" + name);
			}			
			
			IFRDriver proxy = fac.createJdbcDriverProxy(
					url,
					props, 
					conn		
			);
			
			if(proxy == null) {
				return conn;
			}
			
			if(proxy.isExcluded()) {
				return conn;
			}
			
			((JdbcConnection.IConnection) conn).$fr$setMetaData(proxy);
		}
		
		return conn;
	}
	
	Proxy$SQLServerConnection $fr$getConnectionInternal(String user, String password,
			Proxy$SQLServerPooledConnection pooledConn) throws Proxy$SQLException {
		return null;
	}
}
