package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.capi.http.HttpException;

import java.io.IOException;
import java.util.Map;

/**
 * Stores context items (profiles, event snapshots) that belong to a transaction on the backend.
 */
public interface IContextStore {

    /**
     * Sends one item to the context store.
     *
     * @param type the item type, for example {@code fr_profile}
     * @param item the item, serialised as JSON
     * @param tags tags that the item is found by
     */
    void post(String type, Map<String, Object> item, Map<String, String> tags) throws HttpException, IOException;
}
