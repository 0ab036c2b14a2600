package com.valbevan.fusionreactor.agent.advice;

/**
 * An advice that does nothing unless overridden. An error ends the call as {@link #finish} does, so an advice that
 * only overrides finish still cleans up when the method throws.
 */
public abstract class AbstractAdvice implements IAdvice {
    /**
     * The invocation array given on entry.
     */
    protected final Object[] invocationArguments;

    public AbstractAdvice(Object[] invocationArguments) {
        this.invocationArguments = invocationArguments;
    }

    @Override
    public void start(Object[] args) {
    }

    @Override
    public void finish(Object[] args) {
    }

    @Override
    public void error(Object[] args) {
        finish(args);
    }
}
