package com.valbevan.fusionreactor.agent.advice;

/**
 * The advice of one call of a woven method. Each method gets the invocation array that the woven code built (see
 * {@link com.valbevan.fusionreactor.agent.utils.PointCutUtil}).
 */
public interface IAdvice {

    /**
     * Called on entry to the method.
     */
    void start(Object[] args);

    /**
     * Called when the method returns; slot 9 holds the returned reference (null for primitive or void returns).
     */
    void finish(Object[] args);

    /**
     * Called when the method throws; slot 9 holds the Throwable.
     */
    void error(Object[] args);
}
