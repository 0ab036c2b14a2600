package com.valbevan.fusionreactor.agent.pointcuts.kafka.streams;

import java.management.fusionreactor.ITransaction;

/**
 * Carries the transaction of the record being processed from the PartitionGroup.nextRecord advice to the
 * StreamTask.process advice on the same thread.
 */
class StateHolder {
    static final ThreadLocal<StateHolder> HOLDER = new ThreadLocal<StateHolder>();

    private ITransaction transaction;

    ITransaction getTransaction() {
        return transaction;
    }

    void set(ITransaction transaction) {
        this.transaction = transaction;
    }
}
