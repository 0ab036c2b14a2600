package coldfusion.monitor;

/**
 * Stands in for ColdFusion's coldfusion.monitor.Configuration: whether the server monitor collects request data.
 */
public class Configuration {
    private volatile boolean monitoringEnabled;

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean monitoringEnabled) {
        this.monitoringEnabled = monitoringEnabled;
    }
}
