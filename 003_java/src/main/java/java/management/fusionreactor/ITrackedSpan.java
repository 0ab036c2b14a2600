package java.management.fusionreactor;

/**
 * Handle on a tracked span. getSpan exposes the backend span object, and the other methods act on
 * that same span.
 */
public interface ITrackedSpan {

    /**
     * Span getter
     *
     * @return Tracked span object
     */
    Object getSpan();

    /**
     * Ends currently tracked span
     **/
    void end();

    /**
     * Updates name of currently tracked span
     *
     * @param spanName New span name
     **/
    void updateSpanName(String spanName);

    /**
     * Adds an attribute to the currently tracked span
     *
     * @param key Attribute key to add to the span
     * @param value Attribute value for a specific key
     */
    void setSpanAttribute(String key, Object value);
}
