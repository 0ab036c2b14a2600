package com.valbevan.fusionreactor.capi.eventsnapshot;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * Retrieves the event snapshot taken for a transaction. The agent provides none.
 */
public interface IEventSnapshotRetriever {

    /**
     * @return the snapshot as a JSON-ready map, or null when the transaction has none
     */
    Map<String, Object> getEventSnapshotForTxn(BaseTransaction txn);
}
