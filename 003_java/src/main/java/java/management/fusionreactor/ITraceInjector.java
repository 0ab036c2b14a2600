package java.management.fusionreactor;

/**
 * Moves trace context into and out of carrier objects passed by instrumented code.
 */
public interface ITraceInjector {

    /**
     * Injects current context into a carrier
     *
     * @param carrier Carrier for tracing information
     */
    void injectCurrentContext(Object carrier);

    /**
     * Injects the context of a specific span into a carrier
     *
     * @param carrier Carrier for tracing information
     * @param span Specific span whose context is injected
     */
    void injectSpecificContext(Object carrier, Object span);

    /**
     * Extracts and sets service tracing information from a carrier
     *
     * @param carrier Carrier for tracing information
     */
    void extract(Object carrier);

    /**
     * Restores link between a parent and child spans from a carrier
     *
     * @param carrier Carrier for tracing information
     */
    void extractLink(Object carrier);

    /**
     * Extracts tracing information from a carrier used for messaging purposes
     *
     * @param carrier Carrier for tracing information
     */
    void extractMessagingContext(Object carrier);

    /**
     * Checks whether messaging propagation is enabled
     *
     * @return True if enabled, otherwise False
     */
    boolean messagingPropagationEnabled();

    /**
     * Management holds this from the start, so getTraceInjector never returns null. All inject and
     * extract calls do nothing, and messaging propagation reports disabled.
     */
    class NoopTraceInjector implements ITraceInjector {
        @Override
        public void injectCurrentContext(Object carrier) {
        }

        @Override
        public void injectSpecificContext(Object carrier, Object span) {
        }

        @Override
        public void extract(Object carrier) {
        }

        @Override
        public void extractLink(Object carrier) {
        }

        @Override
        public void extractMessagingContext(Object carrier) {
        }

        @Override
        public boolean messagingPropagationEnabled() {
            return false;
        }
    }
}
