/*
 * Holds the switches that MonitorConfigurationMixin reads. IN_MEMORY_MONITOR_ENABLED is derived:
 * both setters recompute it as request monitoring config on and Elasticsearch off, so call order
 * does not matter. For example, config true with Elasticsearch false gives true.
 */
package java.mixins.fusionreactor.api.coldfusion.monitor;

public class MonitoringStateHolder
{
    public static boolean IN_MEMORY_MONITOR_ENABLED = false;
    public static boolean CF_ELASTICSEARCH_ENABLED = true;
    private static boolean REQUEST_MONITORING_CONFIG_ENABLED = false;

    public static void setCfElasticsearchEnabled(boolean enabled) {
        CF_ELASTICSEARCH_ENABLED = enabled;
        IN_MEMORY_MONITOR_ENABLED = (REQUEST_MONITORING_CONFIG_ENABLED && !CF_ELASTICSEARCH_ENABLED);
    }
    public static void setRequestMonitoringConfigEnabled(boolean enabled) {
        REQUEST_MONITORING_CONFIG_ENABLED = enabled;
        IN_MEMORY_MONITOR_ENABLED = (REQUEST_MONITORING_CONFIG_ENABLED && !CF_ELASTICSEARCH_ENABLED);
    }

    /**
     * Each thread starts with FALSE until it sets its own value.
     */
    public static final ThreadLocal<Boolean> MONITORING_ENABLED = new ThreadLocal<Boolean>() {
        @Override protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
}
