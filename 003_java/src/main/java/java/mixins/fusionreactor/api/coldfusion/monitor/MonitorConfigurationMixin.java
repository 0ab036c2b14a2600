/*
 * Replaces isMonitoringEnabled on coldfusion/monitor/Configuration. It also reports true when the
 * in-memory monitor flag is set and the current thread's MONITORING_ENABLED value is true.
 */
package java.mixins.fusionreactor.api.coldfusion.monitor;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MethodReplacer;

@ClassMatcher(value = "coldfusion/monitor/Configuration", interfaceType = MonitorConfigurationMixin.$fr$IMonitorConfigurationMixin.class, systemKey = "fr.mixin.coldfusion.monitor")
public class MonitorConfigurationMixin
{

    public boolean $fr$isMonitoringEnabled() {
        return false;
    }

    @MethodReplacer
    public boolean isMonitoringEnabled() {
        // Any Throwable from the extra check falls back to the $fr$isMonitoringEnabled result
        // alone.
        try {
            return $fr$isMonitoringEnabled() || (MonitoringStateHolder.IN_MEMORY_MONITOR_ENABLED && (MonitoringStateHolder.MONITORING_ENABLED.get()).booleanValue());
        }
        catch(Throwable ignored){

        }
        return $fr$isMonitoringEnabled();
    }

	public interface $fr$IMonitorConfigurationMixin
	{

	}
}
