/*
 * Posts the context items gathered for one transaction to the context store, first its profiles
 * and then its event snapshot, each step only when its source on TransactionTracer is set and its
 * upload flag on TracesIttProcessor is on. Every item goes out as a separate post carrying the
 * item's own map and a small set of string tags.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.itt;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.osgi.IContextStore;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TransactionTracer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * A {@link Runnable} implementation, used to construct and send trace context items (such as profiles) to the context store.
 */
public class ContextProcessorRunnable implements Runnable {
    private final BaseTransaction txn;
    private final IContextStore contextStore;
    private final LogService logService;

    public ContextProcessorRunnable(
        final BaseTransaction txn,
        final IContextStore contextStore,
        final LogService logService
    ) {
        this.txn = txn;
        this.contextStore = contextStore;
        this.logService = logService;
    }

    @Override
    public void run() {
        try {
            // Both steps share one try, so an exception in the profile step also skips the event
            // snapshot step.
            if (TransactionTracer.profileConverter != null &&
                TracesIttProcessor.ITT_PROFILE_UPLOAD_ENABLED) {
                processProfiles();
            }

            if (TransactionTracer.eventSnapshotRetriever != null &&
                TracesIttProcessor.ITT_EVENTSNAPSHOT_UPLOAD_ENABLED) {
                processEventSnapshots();
            }
        } catch (final Throwable t) {
            if (logService != null) {
                logService.log(
                    LogService.LOG_ERROR,
                    "An error occurred whilst processing ITT context items.",
                    t
                );
            }
        }
    }

    /**
     * Gathers the relevant {@code fr_profile} items and sends them to the {@link IContextStore}.
     */
    private void processProfiles() throws HttpException, IOException {
        final List<Map<String, Object>> profiles = TransactionTracer.profileConverter.getProfilesForTxnAsJson(txn);

        // One post is made per profile, and a failed post ends the loop, so the profiles after it
        // are not sent.
        for (final Map<String, Object> profile : profiles) {
            final Map<String, String> tags = new HashMap<String, String>();
            // The id is cast to String, so a non-string id fails with ClassCastException; a
            // missing id leaves a null tag value.
            tags.put("profile_id", (String) profile.get("id"));
            tags.put("txn_id", txn.getFullTransactionId());

            contextStore.post("fr_profile", profile, tags);
        }
    }

    /**
     * Gathers the relevant {@code fr_eventsnapshot} item and sends it to the {@link IContextStore}.
     */
    private void processEventSnapshots() throws HttpException, IOException {
        final Map<String, Object> eventSnapshot = TransactionTracer.eventSnapshotRetriever.getEventSnapshotForTxn(txn);
        // A null result means the transaction has no snapshot, and nothing is posted.
        if (eventSnapshot == null) {
            return;
        }

        final String snapshotId = (String) eventSnapshot.get("id");

        final Map<String, String> tags = new HashMap<String, String>();
        // Unlike profiles, the snapshot is tagged only with its own id, not the transaction id.
        tags.put("event_snapshot_id", snapshotId);

        contextStore.post("fr_eventsnapshot", eventSnapshot, tags);
    }
}
