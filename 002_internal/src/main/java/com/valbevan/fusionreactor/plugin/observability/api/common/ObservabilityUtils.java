package com.valbevan.fusionreactor.plugin.observability.api.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.osgi.service.log.LogService;

public class ObservabilityUtils {

    /**
     * The kind of telemetry that labels are parsed for; it names the labels in log messages.
     */
    public enum ObservabilityType {
        TRACE
    }

    /**
     * Parses customer labels such as "team:core,env:prod" into an ordered map. Keys and values are
     * trimmed; an entry without a separator, or with an empty key or value, is skipped, and entries
     * past the maximum are dropped. Both are logged at warning level when a log service is given.
     *
     * @return the labels, empty when there are none
     */
    public static Map<String, String> parseCustomerLabels(String labels, int maximum, String listSeparator,
                                                          String keyValueSeparator, ObservabilityType type,
                                                          LogService logService) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (labels == null || labels.trim().isEmpty()) {
            return result;
        }

        for (String entry : labels.split(Pattern.quote(listSeparator))) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            final int index = entry.indexOf(keyValueSeparator);
            final String key = index < 0 ? "" : entry.substring(0, index).trim();
            final String value = index < 0 ? "" : entry.substring(index + keyValueSeparator.length()).trim();
            if (key.isEmpty() || value.isEmpty()) {
                log(logService, "Ignoring malformed " + type + " label: " + entry);
                continue;
            }
            if (result.size() >= maximum && !result.containsKey(key)) {
                log(logService, "Ignoring " + type + " label " + key + ": at most " + maximum + " labels are allowed");
                continue;
            }
            result.put(key, value);
        }
        return result;
    }

    private static void log(LogService logService, String message) {
        if (logService != null) {
            logService.log(LogService.LOG_WARNING, message);
        }
    }
}
