/*
 * Keeps three switches: monitoring is stored in the shared Configuration, so starting or stopping
 * it here changes what any other holder of that Configuration reads, while memory monitoring and
 * profiling are volatile fields of this object alone; getMonitorStatus reports only the first.
 */
package coldfusion.monitor.inmemory;

import coldfusion.monitor.Configuration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for ColdFusion's coldfusion.monitor.inmemory.InMemoryMonitoringServiceImpl: the server monitor's service.
 * It switches monitoring, memory monitoring and profiling; it collects no statistics, so each is empty or 0.
 */
public class InMemoryMonitoringServiceImpl {
    private final Configuration configuration;
    private volatile boolean memoryMonitoring;
    private volatile boolean profiling;

    public InMemoryMonitoringServiceImpl(Configuration configuration) {
        this.configuration = configuration;
    }

    public void startMonitoring() { configuration.setMonitoringEnabled(true); }
    public void stopMonitoring() { configuration.setMonitoringEnabled(false); }
    public boolean isMonitoringEnabled() { return configuration.isMonitoringEnabled(); }
    public Map getMonitorStatus() { return Collections.singletonMap("monitoring", isMonitoringEnabled()); }
    public boolean isMemoryMonitoringEnabled() { return memoryMonitoring; }
    public void enableMemoryMonitoring() { memoryMonitoring = true; }
    public void disableMemoryMonitoring() { memoryMonitoring = false; }
    public boolean isProfilingEnabled() { return profiling; }
    public void enableProfiling() { profiling = true; }
    public void disableProfiling() { profiling = false; }
    public List getDbPoolStats() { return Collections.emptyList(); }
    public Map getHitCountStats() { return Collections.emptyMap(); }
    public Map getHeartBeat() { return Collections.emptyMap(); }
    public Map getCFThreadQueueStats() { return Collections.emptyMap(); }
    public Map getCurrentThrottleStats() { return Collections.emptyMap(); }
    public Map getQueryCacheStats() { return Collections.emptyMap(); }
    public Map getTemplateCacheStats() { return Collections.emptyMap(); }
    public Map getMemoryUtilizationSummary() { return Collections.emptyMap(); }
    public Map getJVMMemoryStats() { return Collections.emptyMap(); }
    public Map getRequestQueueStats() { return Collections.emptyMap(); }
    public double getRequestLoad() { return 0; }
    public double getAverageResponseTime() { return 0; }
    public int getLoggedInUserCount() { return 0; }
    public int getActiveSessionCount(String applicationName) { return 0; }
    public List getAllActiveSessions() { return Collections.emptyList(); }
    public int getActiveThreadCount() { return 0; }
    public void resetStats() { }
    public void resetDbPoolStats() { }
}
