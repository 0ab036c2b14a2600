package com.valbevan.fusionreactor.capi.profile;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

/**
 * Converts the profiles taken during a transaction to JSON-ready maps. The agent provides none.
 */
public interface IProfileConverter {

    List<Map<String, Object>> getProfilesForTxnAsJson(BaseTransaction txn);
}
