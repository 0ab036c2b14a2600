package java.management.fusionreactor;

import java.util.logging.Level;

/**
 * This interface is used to enable logging in FusionReactor for instrumented
 * classes.
 * 
 */
public interface IFRLog {

    /**
     * Logs a message in FusionReactor.
     * 
     * @param category
     *            Category for message (e.g. "pointcuts").
     * @param level
     *            Logging level for message.
     * @param message
     *            The message.
     * @param throwable
     *            A throwable object related to the message.
     */
    void log(String category, Level level, String message, Throwable throwable);
}
