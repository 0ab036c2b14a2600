/*
 * Exposes details of a Datastax driver result set through IResultSet: the queried host as a string
 * map, the server warnings, and a bridged count of rows available without fetching. It matches the
 * MultiPage and SinglePage classes named in @ClassMatcher. Both mixin methods start from
 * getExecutionInfo(). Their @Mapping entries pair each local Proxy type with the driver class it
 * names: ExecutionInfo, Host or VersionNumber.
 */
package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ClassMatcher(
		value = {"com/datastax/driver/core/ArrayBackedResultSet$MultiPage", "com/datastax/driver/core/ArrayBackedResultSet$SinglePage"},
		interfaceType = ResultSet.IResultSet.class
)
public abstract class ResultSet {
	
	abstract Proxy$1 getExecutionInfo();
	
	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$1", newName = "com/datastax/driver/core/ExecutionInfo"), @Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$2", newName = "com/datastax/driver/core/Host"), @Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$3", newName = "com/datastax/driver/core/VersionNumber")})
	public Map<String, String> $fr$getQueriedHost() {
		Proxy$1 executionInfo = this.getExecutionInfo();
		Proxy$2 host = executionInfo.getQueriedHost();
		// The keys workload, dseversion, version, rack and dc are always present. The version
		// values go through String.valueOf, so a null version is stored as the text "null", while
		// a null workload, rack or dc is stored as null.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("workload", host.getDseWorkload());
		map.put("dseversion", String.valueOf(host.getDseVersion()));
		map.put("version", String.valueOf(host.getCassandraVersion()));
		map.put("rack", host.getRack());
		map.put("dc", host.getDatacenter());

		// Host and port come from the socket address when there is one. Otherwise only host is
		// taken from the plain address, and with neither the map has no host key. For example, a
		// socket address on port 9042 gives host plus port "9042", while a plain address alone
		// gives host only.
		final InetSocketAddress socketAddress = host.getSocketAddress();
		if (socketAddress != null) {
			map.put("host", socketAddress.getHostName());
			map.put("port", String.valueOf(socketAddress.getPort()));
		} else {
			InetAddress address = host.getAddress();
			if (address != null) {
				map.put("host", address.getHostName());
			}
		}
		return map;
	}
	
	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$1", newName = "com/datastax/driver/core/ExecutionInfo")})
	public List<String> $fr$getWarnings(){
		Proxy$1 executionInfo = this.getExecutionInfo();
		return executionInfo.getWarnings();
	}
	
	@BridgedMethod("getAvailableWithoutFetching")
	abstract int $fr$getAvailableWithoutFetching();
	
	// Dummy classes for referencing
	class Proxy$1 {
		Proxy$2 getQueriedHost(){return null;}
		List<String> getWarnings(){return null;}
	}
	
	class Proxy$2 {
		InetAddress getAddress(){return null;}	
		InetSocketAddress getSocketAddress(){return null;}
		String getDseWorkload(){return null;}
		Proxy$3 getDseVersion(){return null;}
		Proxy$3 getCassandraVersion(){return null;}
		String getRack(){return null;}
		String getDatacenter(){return null;}
	}
	
	class Proxy$3 { }
	
	public interface IResultSet {
		int $fr$getAvailableWithoutFetching();
		Map<String,String> $fr$getQueriedHost();
		List<String> $fr$getWarnings();
	}
}
