/*
 * Copies a transaction's data onto an OpenTelemetry protobuf Span builder as attributes, through
 * static helpers that a caller combines. The helpers cover base identity and timing, detailed
 * status, memory and request data, per-flavour summary aggregates, and flavour-specific property
 * maps. addPropertyAttributes routes by transaction flavour to the JDBC, web or CF tag helpers,
 * and the CF tags are gated by a system property. Apart from the constant ADD_CF_PROPS the class
 * holds no state, and every method writes only into the builder it is given. "JDBCRequest"
 * transactions are treated specially: they skip the description and the request/response
 * properties.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.datapack;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;

import io.opentelemetry.proto.trace.v1.Span;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultAttributes {


  /**
   * Read once when the class loads, so changing the system property later has no effect; it
   * defaults to true, and any value other than "true" (in any case) turns CF tag properties off.
   */
  private static final boolean ADD_CF_PROPS = Boolean.parseBoolean( System.getProperty("fr.observability.trace.attributes.cf.props.enabled", "true"));

  /**
   * Adds identity, naming and timing attributes; mstr and parentTxnId are added only when a master
   * or parent transaction exists.
   */
  public static void addBaseSpanAttributes(
      final BaseTransaction txn,
      final Span.Builder spanBuilder,
      final boolean obfuscate) {

    AttributesUtils.addAttribute(spanBuilder, "flv", txn.getFlavor());
    AttributesUtils.addAttribute(spanBuilder, "subFlavour", txn.getSubFlavour());
    // JDBC spans get no description attribute at all, whatever the flag.
    if (!txn.getFlavor().equals("JDBCRequest")) {
      if (obfuscate) {
        AttributesUtils.addAttribute(spanBuilder, "description", "?");
      } else {
        AttributesUtils.addAttribute(spanBuilder, "description", txn.getDescription());
      }
    }

    AttributesUtils.addAttribute(spanBuilder, "app_name", txn.getApplicationName().getName());
    AttributesUtils.addAttribute(spanBuilder, "tann", txn.getTransactionName().getName());
    AttributesUtils.addAttribute(spanBuilder, "thread.id", txn.getThreadId());
    AttributesUtils.addAttribute(spanBuilder, "thread.name", txn.getThreadName());
    AttributesUtils.addAttribute(spanBuilder, "txnId", txn.getFullTransactionId());
    AttributesUtils.addAttribute(spanBuilder, "dur", txn.getDuration());

    // Culled-span counts must be stored as Long or the cast throws ClassCastException; a null or
    // zero count leaves the attribute out entirely.
    Long parentCulledCount = (Long) txn.getInternalProperty("parent.culled.spancount");
    if (parentCulledCount != null && parentCulledCount > 0) {
      AttributesUtils.addAttribute(spanBuilder, "direct_children.culled.count", parentCulledCount);
    }

    Long masterCulledCount = (Long) txn.getInternalProperty("master.culled.spancount");
    if (masterCulledCount != null && masterCulledCount > 0) {
      AttributesUtils.addAttribute(spanBuilder, "total_children.culled.count", masterCulledCount);
    }

    final BaseTransaction masterTransaction = txn.getMasterTransaction();
    if (masterTransaction != null) {
      AttributesUtils.addAttribute(
          spanBuilder, "mstr", masterTransaction.getFullTransactionId());
    }

    final BaseTransaction parent = txn.getParent();
    if (parent != null) {
      AttributesUtils.addAttribute(spanBuilder, "parentTxnId", parent.getFullTransactionId());
    }
  }

  /**
   * txn.getStatus() must not be null, because equals is called on it directly below.
   */
  public static void addDetailedSpanAttributes(
      final BaseTransaction txn,
      final Span.Builder spanBuilder) {

    final List<Throwable> throwables = AttributesUtils.getThrowables(txn);
    if (throwables != null && !throwables.isEmpty()) {
      spanBuilder.addAttributes(
          AttributesUtils.createAttribute("throwable", throwables));
    }

    if (txn.getInternalProperty("_REASON") != null) {
      AttributesUtils.addAttribute(
          spanBuilder, "reason", (List) txn.getInternalProperty("_REASON"));
    }

    AttributesUtils.addAttribute(spanBuilder, "fid", txn.getPerFlavorTransactionId());

    // Thread allocation is recorded only when a delta exists and is non-negative; a negative byte
    // count is dropped.
    final ThreadMemorySnapshot threadMemory = txn.getThreadMemorySnapshotDelta();
    if (threadMemory != null && threadMemory.getAllocatedBytes() >= 0) {
      AttributesUtils.addAttribute(
          spanBuilder, "tab", threadMemory.getAllocatedBytes());
    }

    // The start and end heap snapshots are optional independently, so a span may carry ghs without
    // ghe.
    final MemorySnapshot start = txn.getGlobalHeapStart();
    final MemorySnapshot end = txn.getGlobalHeapEnd();
    if (start != null) {
      spanBuilder.addAttributes(
          AttributesUtils.createAttribute(
              "ghs", AttributesUtils.memSnapshotToMap(start)));
    }

    if (end != null) {
      spanBuilder.addAttributes(
          AttributesUtils.createAttribute("ghe", AttributesUtils.memSnapshotToMap(end)));
    }

    AttributesUtils.addAttribute(
        spanBuilder, "apps", String.valueOf(txn.getApplicationName().getSource()));
    AttributesUtils.addAttribute(
        spanBuilder, "tans", String.valueOf(txn.getTransactionName().getSource()));

    // At most one of the three flags becomes true; any other status sends all three as false, and
    // all three are always added.
    final Object status = txn.getStatus();
    boolean rejected = false;
    boolean stopped = false;
    boolean softKilled = false;

    if (status.equals(ETransactionStatus.REJECTED)) {
      rejected = true;
    } else if (status.equals(ETransactionStatus.KILLED)) {
      stopped = true;
    } else if (status.equals(ETransactionStatus.SOFT_KILLED)) {
      softKilled = true;
    }

    AttributesUtils.addAttribute(spanBuilder, "rej", rejected);
    AttributesUtils.addAttribute(spanBuilder, "stpd", stopped);
    AttributesUtils.addAttribute(spanBuilder, "sk", softKilled);
    AttributesUtils.addAttribute(spanBuilder, "cpx", txn._getInhibitExtendedMetrics());

    // The sampler and snapshot contexts are looked up by class-name strings, and each attribute is
    // added only when its context exists.
    final Context profile =
        txn.getContext("com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext");
    if (profile != null) {
      final List<String> pid = (List<String>) profile.getPayload().get("pid");
      AttributesUtils.addAttribute(spanBuilder, "pid", pid);
    }
    final Context eventSnapshot =
        txn.getContext("com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext");
    if (eventSnapshot != null) {
      AttributesUtils.addAttribute(
          spanBuilder, "event_snapshot_id", (String)(eventSnapshot.getPayload().get("event_snapshot_id")));
    }

    // Values are read without type checks, so each stored value must match its cast (Boolean,
    // String or Integer) or a ClassCastException is thrown.
    if (!txn.getFlavor().equals("JDBCRequest")) {
      AttributesUtils.addAttribute(spanBuilder, "cmp", (Boolean)txn.getPropertyUnsafe("WasCompressed"));
      AttributesUtils.addAttribute(spanBuilder, "ct", (String)txn.getPropertyUnsafe("ContentType"));
      AttributesUtils.addAttribute(spanBuilder, "cp", (String)txn.getPropertyUnsafe("Request/ContextPath"));
      AttributesUtils.addAttribute(spanBuilder, "prcl", (String)txn.getPropertyUnsafe("Request/Protocol"));
      AttributesUtils.addAttribute(spanBuilder, "rsid", (String)txn.getPropertyUnsafe("Request/RequestedSessionId"));
      AttributesUtils.addAttribute(spanBuilder, "sec", (Boolean)txn.getPropertyUnsafe("Request/Secure"));
      AttributesUtils.addAttribute(spanBuilder, "bs", (Integer)txn.getPropertyUnsafe("Response/BufferSize"));
      AttributesUtils.addAttribute(spanBuilder, "ce", (String)txn.getPropertyUnsafe("Response/CharacterEncoding"));
      AttributesUtils.addAttribute(spanBuilder, "cmmt", (Boolean)txn.getPropertyUnsafe("Response/Committed"));
    }
  }

  /**
   * Adds the flv_stats attribute only when at least one aggregate name starts with "frsummary2";
   * otherwise nothing is added.
   */
  public static void addFlvStatsAttribute(final BaseTransaction txn,
      final Span.Builder spanBuilder) {

    final List<Map<String, Object>> flvStatsList = new ArrayList<>();
    final List<Aggregate> aggregates = txn.getAggregates();
    for (final Aggregate aggregate : aggregates) {
      if (aggregate
          .getName()
          .startsWith(
              "frsummary2")) {
        Map<String, Object> singleAgMap = new LinkedHashMap<>();
        //strip prefix
        String[] splits = aggregate.getId().substring(11).split("/");
        String name = String.format("%s/%s", splits[0], splits.length > 1 ? splits[1] : "__NONE");
        singleAgMap.put("id", name);
        singleAgMap.put("aggregate", aggregate.asJsonObject());
        flvStatsList.add(singleAgMap);
      }
    }
    if (!flvStatsList.isEmpty()) {
      spanBuilder.addAttributes(
          AttributesUtils.createAttribute("flv_stats", flvStatsList));
    }
  }

  /**
   * Flavours that are not listed add nothing, and the six CF tag flavours share one handler that
   * is skipped when ADD_CF_PROPS is false.
   */
  public static void addPropertyAttributes(final BaseTransaction txn,
      final Span.Builder spanBuilder,
      final boolean obfuscate) {
    switch (txn.getFlavor()) {
      case "WebRequest":
        WebRequestAttributes.addSpanAttributes(txn, spanBuilder, obfuscate);
        break;
      case "JDBCRequest":
        JDBCRequestAttributes.addSpanAttributes(txn, spanBuilder, obfuscate);
        break;
      case "CFLDAP":
      case "CFFTP":
      case "CFHTTP":
      case "CFIMAP":
      case "CFPOP":
      case "CFMAIL":
        if(ADD_CF_PROPS) {
          CFTagRequestAttributes.addSpanAttributes(txn, spanBuilder);
        }
        break;
    }
  }

}
