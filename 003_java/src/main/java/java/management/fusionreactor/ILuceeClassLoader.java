package java.management.fusionreactor;

/**
 * The class loader of a Lucee engine, handed in by the agent.
 */
public interface ILuceeClassLoader {
}
