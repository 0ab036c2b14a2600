package java.management.fusionreactor;

/**
 * Narrows close() so it throws no checked exception, and try-with-resources needs no catch block.
 */
public interface IScopeWrapper extends AutoCloseable {

    /**
     * Closes the wrapped scope.
     */
    @Override
    void close();
}
