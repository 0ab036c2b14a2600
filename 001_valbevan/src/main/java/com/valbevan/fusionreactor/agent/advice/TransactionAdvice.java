package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * An advice that runs the call as a transaction of flavour {@link #getFlavor}: {@link #start} opens it through the
 * transit service, as a child of the thread's active transaction (or as a master) and current on the thread;
 * {@link #finish} closes it; {@link #error} traps the thrown Throwable on it first.
 */
public abstract class TransactionAdvice extends AbstractAdvice {
    /**
     * The transaction of this call, null until started or when none was opened.
     */
    protected BaseTransaction transaction;
    private ITransit transit;

    public TransactionAdvice(Object[] invocationArguments) {
        super(invocationArguments);
    }

    /**
     * @return the flavour of the transaction of this call
     */
    public abstract String getFlavor(Object[] args);

    /**
     * @return false when no transaction is opened while one of the same flavour is the thread's active transaction
     */
    public boolean canBeARecursiveSubTransaction() {
        return true;
    }

    public BaseTransaction getTransaction() {
        return transaction;
    }

    @Override
    public void start(Object[] args) {
        ITransit transit = begin(args);
        if (transit != null) {
            open(transit, transit.buildTransaction(null, getFlavor(args), transit.getActiveTransaction() == null));
        }
    }

    /**
     * @return the transit service when a transaction of this call is to be opened, else null
     */
    protected ITransit begin(Object[] args) {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            return null;
        }
        if (!canBeARecursiveSubTransaction()) {
            BaseTransaction active = transit.getActiveTransaction();
            if (active != null && getFlavor(args).equals(active.getFlavor())) {
                return null;
            }
        }
        return transit;
    }

    /**
     * Opens the transaction of this call, current on the thread.
     */
    protected void open(ITransit transit, BaseTransaction t) {
        this.transit = transit;
        transit.txnOpen(t);
        this.transaction = t;
    }

    @Override
    public void finish(Object[] args) {
        if (transaction != null && transit != null) {
            transit.txnClose(transaction);
        }
    }

    @Override
    public void error(Object[] args) {
        if (transaction != null && args != null && args[9] instanceof Throwable) {
            transaction.setTrappedThrowable((Throwable) args[9]);
        }
        finish(args);
    }
}
