package java.management.fusionreactor;

/**
 * Called only through JsonDataTrackerUtils, which skips the call when no tracker is registered and
 * swallows anything it throws.
 */
public interface IJsonDataTracker {

    /**
     * Track json input data.
     *
     * @param obj The json data.
     * @param contentType The content type, or null.
     * @param phc The transaction object
     */
    void trackJsonInput(Object obj, String contentType, Object phc);
    
    /**
     * Track json output data.
     *
     * @param obj The json data.
     * @param contentType The content type, or null.
     * @param phc The transaction object
     */
    void trackJsonOutput(Object obj, String contentType, Object phc);
}
