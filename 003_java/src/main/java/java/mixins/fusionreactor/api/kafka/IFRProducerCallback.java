/*
 * Declares setters through which a producer callback receives a transaction and a parent trace
 * context.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;

public interface IFRProducerCallback {
	public void setTransaction(ITransaction trx);
	public void setParentContext(Object traceContext);
}
