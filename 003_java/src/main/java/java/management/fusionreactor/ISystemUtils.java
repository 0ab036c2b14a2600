package java.management.fusionreactor;

/**
 * Utilities of the host system, handed in by the agent.
 */
public interface ISystemUtils {
}
