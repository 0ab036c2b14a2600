package java.management.fusionreactor;

/**
 * Tracks log output for the current transaction, handed in by the agent.
 */
public interface ILogTracker {
}
