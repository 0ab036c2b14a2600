package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

/**
 * A pointcut whose advice runs each call of the woven method as a transaction.
 */
public abstract class TransactionPointCut extends AbstractPointCut {

    @Override
    public abstract TransactionAdvice getAdvice(Object[] args);
}
