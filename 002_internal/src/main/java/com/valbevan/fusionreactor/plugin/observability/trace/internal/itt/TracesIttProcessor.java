/*
 * Flags master transactions that errored or ran past a duration threshold as ITTs, up to MAX_TXNS
 * per refresh window, and tags each with its reasons. When such a transaction's span is unsampled,
 * the span is marked, its data is snapshotted and the transaction is queued in unsampledITTs under
 * that list's lock. A fixed-delay task started by the constructor drains the queue and converts
 * each queued transaction and its descendants to protobuf spans on an async thread. It then hands
 * them to the shipper and opens a new window. Context upload runs separately, only while isCloud
 * is set.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.itt;

import com.valbevan.apm.transit.api.ETransactionSampledState;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IContextStore;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.ISpanShipper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.ProtobufSpanConverter;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.proto.trace.v1.Span;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.log.LogService;

public class TracesIttProcessor {

  /**
   * Read once at class load, default true; either flag being true is enough to start a context
   * upload.
   */
  public static final boolean ITT_PROFILE_UPLOAD_ENABLED = Boolean.parseBoolean(System.getProperty("fr.gcs.itt.profile.enabled", "true"));

  public static final boolean ITT_EVENTSNAPSHOT_UPLOAD_ENABLED = Boolean.parseBoolean(System.getProperty("fr.gcs.itt.eventsnapshot.enabled", "true"));

  /**
   * Per queued ITT, the root span plus at most limit-1 descendants are shipped; see
   * convertWithChildren.
   */
  private static final int UNSAMPLED_ITT_CHILDREN_LIMIT = Integer.getInteger("fr.observability.trace.itt.unsampled.children.limit", 100);

  /**
   * When false, unsampled ITTs are not queued, but reasons are still recorded and context upload
   * still runs.
   */
  private static final boolean UNSAMPLED_ITT_PROCESSING_ENABLED = Boolean.parseBoolean(System.getProperty("fr.observability.trace.itt.unsampled.enabled", "true"));

  private static final AttributeKey<Boolean> unsampledITTAttributeKey = AttributeKey.booleanKey("is_unsampled_ITT");
  private IScheduledTask refreshTask;
  private final IContextStore contextStore;
  private final ISpanShipper spanShipper;
  private final LogService logService;

  private static final String ERR_TXN_REASON = "ERR";
  private static final String SLOW_TXN_REASON = "SLO";
  /**
   * Slots used in the current window; refreshITTStore resets it to zero.
   */
  private final AtomicInteger processedTxns = new AtomicInteger(0);
  /**
   * Default 10; also the initial capacity of unsampledITTs.
   */
  private final int MAX_TXNS = Integer.getInteger("fr.observability.trace.itt.txn.max", 10);
  /**
   * Compared with getDuration() using a strict greater-than, so with the default 500 a duration of
   * 500 is not slow and 501 is.
   */
  private final long slowThreshold = Long.getLong("fr.gcs.datapack.longest.threshold", 500);
  /**
   * Keeps the limit-reached debug message to once per window.
   */
  private final AtomicBoolean alreadyLoggedLimitReached = new AtomicBoolean(false);


  /**
   * Guarded by its own monitor: processTxn adds to it and refreshITTStore drains it.
   */
  private final List<BaseTransaction> unsampledITTs = new ArrayList<>(MAX_TXNS);

  /**
   * ITT context items (profiles, event snapshots) go to the cloud context store, so they are only
   * uploaded while the licence is a cloud one.
   */
  private volatile boolean isCloud;

  /**
   * Scheduling starts here with an initial delay of 0, so the first refresh runs at once;
   * stopSchedule must be called to cancel it.
   */
  public TracesIttProcessor(LogService logService, IScheduler scheduler, IContextStore contextStore, ISpanShipper spanShipper) {
    this.logService = logService;
    this.contextStore = contextStore;
    this.spanShipper = spanShipper;
    logService.log(LogService.LOG_INFO, "ITT processing enabled.");
    startSchedule(scheduler);
  }

  private void startSchedule(IScheduler scheduler) {
    // Throwables are caught and logged inside the task so they do not escape into the scheduler.
    this.refreshTask = scheduler.scheduleWithFixedDelay(() -> {
      try {
        refreshITTStore();
      } catch (Throwable t) {
        if (logService != null) {
          logService.log(LogService.LOG_ERROR, "Error refreshing ITT limits", t);
        }
      }
    }, 0, 60000);

  }

  /**
   * Default false, so no context upload happens until this is set; volatile because processTxn
   * reads it on caller threads.
   */
  public void setIsCloud(boolean isCloud) {
    this.isCloud = isCloud;
  }

  /**
   * Only cancels the task; transactions still queued are not shipped by this call.
   */
  public void stopSchedule() {
    if (this.refreshTask != null) {
      this.refreshTask.cancel();
    }
  }

  private void refreshITTStore() {
    logService.log(LogService.LOG_DEBUG, "Refreshing ITT limits.");
    if (unsampledITTs.size() > 0) {
      final ArrayList<BaseTransaction> itts;
      // Copy and clear under the lock so processTxn can keep queueing while conversion runs
      // off-thread.
      synchronized (this.unsampledITTs) {
        itts = new ArrayList<>(this.unsampledITTs);
        this.unsampledITTs.clear();
      }
      CompletableFuture.runAsync(new Runnable() {
        @Override
        public void run() {
          final List<Span> spans = new ArrayList<>(UNSAMPLED_ITT_CHILDREN_LIMIT);
          for (BaseTransaction itt : itts) {
            // The span data is the snapshot stored by processTxn. A new ChildCounter per ITT makes
            // the child limit apply to each root separately.
            convertWithChildren(spans, itt, (SpanData) itt._getAndClearSpanData(), itt.getSpanID(), new ChildCounter(), UNSAMPLED_ITT_CHILDREN_LIMIT);
          }
          // All spans from this batch go to the shipper in one call.
          spanShipper.add(spans);
        }
      });
    }
    // Reset even when nothing was queued, opening a fresh window of MAX_TXNS slots.
    processedTxns.set(0);
    alreadyLoggedLimitReached.set(false);
  }

  public void processTxn(final BaseTransaction transaction, final io.opentelemetry.api.trace.Span span) {
    // Non-master and Kafka ConsumerPoll transactions return before touching the counter.
    if (!transaction.isMasterTransaction() || isKafkaConsumerPollTxn(transaction)) {
      // we only want to consider master transactions
      return;
    }


    /*
    Check if this transaction should be considered as an ITT
     */
    if (processedTxns.get() >= MAX_TXNS) {
      // The get() above is only an early exit; the cap itself is enforced by getAndIncrement
      // below.
      if (!alreadyLoggedLimitReached.get()) {
        if (logService != null) {
          logService.log(LogService.LOG_DEBUG, "ITT rate limit reached. ( " + MAX_TXNS + " )");
        }
        alreadyLoggedLimitReached.set(true);
      }
      return;
    }
    // Only qualifying transactions consume a slot, because the && short-circuits. With MAX_TXNS
    // 10, a concurrent caller whose getAndIncrement returns 10 is dropped.
    boolean isItt = false;
    // Holds ERR, SLO, or both when a transaction is both in error and slow.
    List<String> reasons = new ArrayList<>(2);
    if (transaction.isInError()) {
      isItt = true;
      reasons.add(ERR_TXN_REASON);
    }
    if (transaction.getDuration() > slowThreshold) {
      isItt = true;
      reasons.add(SLOW_TXN_REASON);
    }
    // we got here, so it could be an ITT
    if (isItt && processedTxns.getAndIncrement() < MAX_TXNS) {
      if (!span.getSpanContext().isSampled() && UNSAMPLED_ITT_PROCESSING_ENABLED) {
        span.setAttribute(unsampledITTAttributeKey, true);
        transaction._setSampledState(ETransactionSampledState.UNSAMPLED_ITT);
        // The cast requires an SDK span implementing ReadableSpan; toSpanData captures the span's
        // state at this moment.
        transaction._setSpanData(((ReadableSpan) span).toSpanData());
        synchronized (this.unsampledITTs) {
          this.unsampledITTs.add(transaction);
        }
      }

      // Reasons are stored whether or not the span was sampled.
      transaction.setInternalProperty("_REASON", reasons);
      if (isCloud && (ITT_PROFILE_UPLOAD_ENABLED || ITT_EVENTSNAPSHOT_UPLOAD_ENABLED)) {
        CompletableFuture.runAsync(new ContextProcessorRunnable(transaction, contextStore, logService));
      }
    }
  }

  private boolean isKafkaConsumerPollTxn(BaseTransaction txn) {
    return txn.getFlavor().equals("Kafka") && txn.getSubFlavour().equals("ConsumerPoll");
  }

  private void convertWithChildren(List<Span> spans, BaseTransaction txn, SpanData spanData, String parentSpanID, ChildCounter count, int limit) {
    if (count.getCount() >= limit) {
      return;
    }
    if (spanData != null) {
      // Only the root carries span data; each descendant is converted from its transaction and its
      // parent's span ID.
      spans.add(ProtobufSpanConverter.convertTxnToSpan(txn, spanData, this.logService));
    } else {
      spans.add(ProtobufSpanConverter.convertUnsampledITTChild(txn, parentSpanID, this.logService));
    }
    if (txn.hasChildren()) {
      for (BaseTransaction child : txn.getDirectChildren()) {
        // Children whose flavor starts with "uem" are skipped with their whole subtree and are not
        // counted.
        if (child.getFlavor().startsWith("uem")) {
          continue;
        }
        // Depth-first, counted before recursing. With limit 100, the k-th descendant sets count to
        // k and is dropped once k reaches 100, so at most 99 descendants are converted.
        count.increment();
        convertWithChildren(spans, child, null, txn.getSpanID(), count, limit);
      }
    }
  }

  /**
   * Mutable counter shared through one recursive conversion, which runs on a single thread.
   */
  private static class ChildCounter {
    private int count = 0;

    public void increment() {
      this.count++;
    }

    public int getCount() {
      return count;
    }
  }
}
