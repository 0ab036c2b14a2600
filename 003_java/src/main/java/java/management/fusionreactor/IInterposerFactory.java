package java.management.fusionreactor;

import java.io.InputStream;

/**
 * Wraps streams so that the data read from them is recorded on the current transaction.
 */
public interface IInterposerFactory {

    /**
     * Returns the stream to read in place of the given one.
     *
     * @param in The original stream.
     * @param contentType The content type of the data, or null.
     */
    InputStream wrapInputStream(InputStream in, String contentType);
}
