package java.management.fusionreactor;

/**
 * The log manager of a Catalina class loader, handed in by the agent.
 */
public interface ICatalinaClassLoaderLogManager {
}
