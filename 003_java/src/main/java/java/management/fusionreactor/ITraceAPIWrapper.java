package java.management.fusionreactor;

import java.util.Collection;

/**
 * Bridge from instrumented code to the tracing backend. Management.getTracesAPIWrapper falls back
 * to NoopTraceAPIWrapper when none is set, so callers must expect null results.
 */
public interface ITraceAPIWrapper {

    /**
     * Trace id getter
     *
     * @return Trace ID string
     */
    String getTraceID();
    
    /**
     * Span id getter
     *
     * @return Span ID string
     */
    String getSpanID();
    
    /**
     * Trace flags getter
     *
     * @return Trace flags
     */
    String getTraceFlags();

    /**
     * Getter for currently active span
     *
     * @return Wrapper for current span or null
     */
    ITrackedSpan getCurrentSpan();

    /**
     * Creates, starts, and attaches a new span
     *
     * @param txn Root transaction that a span should be started on
     * @param parentSpanObject : Parent trace context of the span
     * @param setCurrent : Set newly created span as current
     * @param kind : Kind of span that will be created
     * @return Started span object
     */
    Object startSpan(ITransaction txn, Object parentSpanObject, boolean setCurrent, String kind);

    /**
     * Creates, starts, and attaches a new span
     *
     * @param transaction : Transaction object that a span should be started on
     * @param parentSpanObject : Parent trace context of the span
     * @param setCurrent : Set newly created span as current
     * @param kind : Kind of span that will be created
     * @return Started span object
     */
    Object startSpan(Object transaction, Object parentSpanObject, boolean setCurrent, String kind);

    /**
     * Returns current context
     *
     * @return Wrapper for current context or null
     */
    Object getCurrentContext();

    /**
     * Attaches the specific context
     *
     * @param context Context to attach
     * @return Wrapper for scope built from context
     */
    IScopeWrapper makeContextCurrent(Object context);

    /**
     * Attaches a specific span
     *
     * @param span Span that will be made current
     * @return Wrapped scope with attached span
     */
    IScopeWrapper makeSpanCurrent(Object span);

    /**
     * Detaches scope and all context objects
     *
     * @param scope Scope to be closed
     */
    void closeScope(IScopeWrapper scope);

    /**
     * Verifies that associated backend allows copying of specific context to differing carrier
     *
     * @param context Context to be copied
     * @param carrier New carrier
     * @return False to disallow, true to allow
     */
    boolean shouldPropagateContext(Object context, Object carrier);

    /**
     * Verifies that associated backend allows copying of specific context
     *
     * @param context Context to be copied
     * @return False to disallow, true to allow
     */
    boolean shouldPropagateContext(Object context);

    /**
     * Getter for currently tracked transaction
     *
     * @param txn Transaction object
     * @return Interface representing tracked span
     */
    ITrackedSpan getTrackedSpan(Object txn);

    /**
     * @return Collection of Propagation specific fields
     */
    Collection<String> getPropagationHeaderKeys();

    /**
     * Used when no tracing backend is set. Every getter and factory method returns null, and both
     * shouldPropagateContext overloads return false, so no context is ever copied. The
     * make*Current methods return null scopes, so check for null before closing one.
     */
    class NoopTraceAPIWrapper implements ITraceAPIWrapper {
        @Override
        public String getTraceID() {
            return null;
        }

        @Override
        public String getSpanID() {
            return null;
        }

        @Override
        public String getTraceFlags() {
            return null;
        }

        @Override
        public ITrackedSpan getCurrentSpan() {
            return null;
        }

        @Override
        public Object startSpan(ITransaction txn, Object parentSpanObject, boolean setCurrent, String kind) {
            return null;
        }

        @Override
        public Object startSpan(Object transaction, Object parentSpanObject, boolean setCurrent, String kind) {
            return null;
        }

        @Override
        public Object getCurrentContext() {
            return null;
        }

        @Override
        public IScopeWrapper makeContextCurrent(Object context) {
            return null;
        }

        @Override
        public IScopeWrapper makeSpanCurrent(Object span) {
            return null;
        }

        /**
         * Must accept null, because the make*Current methods here return null scopes.
         */
        @Override
        public void closeScope(IScopeWrapper scope) {
        }

        @Override
        public boolean shouldPropagateContext(Object context, Object carrier) {
            return false;
        }

        @Override
        public boolean shouldPropagateContext(Object context) {
            return false;
        }

        @Override
        public ITrackedSpan getTrackedSpan(Object txn) {
            return null;
        }

        @Override
        public Collection<String> getPropagationHeaderKeys() {
            // Returns null, not an empty collection, so check for null before iterating.
            return null;
        }
    }
}
