/*
 * Matches the in-memory monitoring service under either of two package paths and adds nothing to
 * it. The nested interface lists the service's controls and readings by signature, so they can be
 * called through one type. Monitoring, memory monitoring and profiling each have on/off calls and
 * a status check. The rest return raw Map, List or number statistics, or reset counters.
 */
package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.util.List;
import java.util.Map;

@ClassMatcher(value = {"coldfusion/monitor/inmemory/InMemoryMonitoringServiceImpl", "coldfusion/monitor/inmemory/module/InMemoryMonitoringServiceImpl"} , interfaceType = InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin.class, systemKey = "fr.mixin.coldfusion.InMemoryMonitoringServiceImpl")
public class InMemoryMonitoringServiceImplMixin
{
	public interface $fr$IInMemoryMonitoringServiceImplMixin
	{

		public void startMonitoring();

		public void stopMonitoring();

		public Map getMonitorStatus();

		public boolean isMemoryMonitoringEnabled();

		public void enableMemoryMonitoring();

		public void disableMemoryMonitoring();

		public boolean isProfilingEnabled();

		public void enableProfiling();

		public void disableProfiling();

		public List getDbPoolStats();

		public Map getHitCountStats();

		public Map getHeartBeat();

		public Map getCFThreadQueueStats();

		public Map getCurrentThrottleStats();

		public Map getQueryCacheStats();

		public Map getTemplateCacheStats();

		public Map getMemoryUtilizationSummary();

		public Map getJVMMemoryStats();

		public Map getRequestQueueStats();

		public double getRequestLoad();

		public double getAverageResponseTime();

		public int getLoggedInUserCount();

		/**
		 * The only method here that takes an argument, an application name.
		 */
		public int getActiveSessionCount(String applicationName);

		public List getAllActiveSessions();

		public int getActiveThreadCount();

		public void resetStats();

		public void resetDbPoolStats();

		public boolean isMonitoringEnabled();

	}

}
