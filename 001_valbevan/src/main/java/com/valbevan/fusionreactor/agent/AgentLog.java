package com.valbevan.fusionreactor.agent;

import java.io.PrintStream;
import java.management.fusionreactor.IFRLog;
import java.util.logging.Level;

/**
 * The agent's log, handed to Management: writes each message at or above the threshold to standard error. The
 * threshold is the system property fr.agent.log.level (a java.util.logging level name), FINE when _FR_DEBUG is set,
 * else WARNING.
 */
public class AgentLog implements IFRLog {
    private final int threshold;
    private final PrintStream out;

    public AgentLog(PrintStream out) {
        this.out = out;
        Level level = Level.WARNING;
        try {
            level = Level.parse(System.getProperty("fr.agent.log.level", System.getProperty("_FR_DEBUG") != null ? "FINE" : "WARNING"));
        } catch (IllegalArgumentException ignored) {
        }
        this.threshold = level.intValue();
    }

    public boolean isLoggable(Level level) {
        return level.intValue() >= threshold;
    }

    @Override
    public void log(String category, Level level, String message, Throwable throwable) {
        if (!isLoggable(level)) {
            return;
        }
        synchronized (out) {
            out.println("[agent] " + level.getName() + " " + category + ": " + message);
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        }
    }
}
