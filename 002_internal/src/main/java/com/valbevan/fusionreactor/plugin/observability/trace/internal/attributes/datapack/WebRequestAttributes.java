/*
 * Builds the single "properties" attribute for web request spans and adds it to the span builder
 * at the end. It gathers URL, status, query string, CPU time, response length, JDBC totals, AMF
 * methods, child JDBC aggregate statistics and optional stream data into one insertion-ordered
 * map. Stream data is converted through a toJsonMap method that is found by reflection.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.datapack;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;

import io.opentelemetry.proto.trace.v1.Span;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebRequestAttributes {

	public static void addSpanAttributes(
			final BaseTransaction txn,
			final Span.Builder spanBuilder, final Boolean obfuscate) {

		Map<String, Object> properties = new LinkedHashMap<>();
		AttributesUtils.addPropertyToMap(properties, "url", AttributesUtils.getTxnPropString(txn, "Url"));
		AttributesUtils.addPropertyToMap(properties, "s", AttributesUtils.getTxnPropString(txn, "StatusCode"));
		// The query string lookup is the only one here that receives the boolean flag.
		AttributesUtils.addPropertyToMap(properties, "q", AttributesUtils.getTxnPropString(txn, "QueryString", obfuscate));


		String threadCpuTime = AttributesUtils.getTxnPropString(txn, "ThreadCpuTime");
		if (threadCpuTime != null) {
			// ThreadCpuTime arrives as a string and must parse as a decimal long; any other text
			// throws NumberFormatException out of this method.
			AttributesUtils.addPropertyToMap(properties, "cpu", Long.parseLong(threadCpuTime));
		}
		AttributesUtils.addPropertyToMap(properties, "rcl", AttributesUtils.getTxnPropLong(txn, "Response/ContentLength"));
		AttributesUtils.addPropertyToMap(properties, "jqr", AttributesUtils.getTxnPropLong(txn, "JdbcQueriesRun"));
		AttributesUtils.addPropertyToMap(properties, "jtt", AttributesUtils.getTxnPropLong(txn, "JdbcTotalTime"));
		AttributesUtils.addPropertyToMap(properties, "jte", AttributesUtils.getTxnPropLong(txn, "JdbcTotalExecutionTime"));
		AttributesUtils.addPropertyToMap(properties, "jtr", AttributesUtils.getTxnPropLong(txn, "JdbcTotalRowCount"));

		String amfMethods = AttributesUtils.getTxnPropString(txn, "AMFMethods");
		// A missing AMFMethods value is sent as an empty string rather than null.
		AttributesUtils.addPropertyToMap(properties, "amf", amfMethods == null ? "" : amfMethods);

		// JDBC statistics are gathered only when the transaction has children and at least one of
		// the exec-time or row-count aggregates exists. The time statistics also need both the
		// exec-time and total-time aggregates.
		if (txn.hasChildren()) {
			if (txn.getAggregate("jdbc.exec.time") != null
					|| txn.getAggregate("jdbc.row.count") != null) {
				final Aggregate rowCount = txn.getAggregate("jdbc.row.count");
				final Aggregate execTime = txn.getAggregate("jdbc.exec.time");
				final Aggregate totalTime = txn.getAggregate("jdbc.total.time");

				if (execTime != null && totalTime != null) {
					final double totalTimeCount = totalTime.getCount();
					final double totalTimeSum = totalTime.getSum();

					AttributesUtils.addPropertyToMap(properties, "jttmin", totalTime.getMin());
					AttributesUtils.addPropertyToMap(properties, "jttmax", totalTime.getMax());
					// The average is sum over count in double arithmetic, so a sum of 300 over 4
					// gives 75.0. A count of 0 gives NaN or Infinity rather than an exception.
					AttributesUtils.addPropertyToMap(properties, "jttavg", totalTimeSum / (float) totalTimeCount);

					AttributesUtils.addPropertyToMap(properties, "jetmin", execTime.getMin());
					AttributesUtils.addPropertyToMap(properties, "jetmax", execTime.getMax());
					AttributesUtils.addPropertyToMap(properties, "jetavg", execTime.getMean());
				}
				if (rowCount != null) {
					AttributesUtils.addPropertyToMap(properties, "jrcmin", rowCount.getMin());
					AttributesUtils.addPropertyToMap(properties, "jrcmax", rowCount.getMax());
					AttributesUtils.addPropertyToMap(properties, "jrcavg", rowCount.getMean());
				}
			}
		}

		final Object streamData = txn.getPropertyUnsafe("StreamData");
		if (streamData != null) {
			try {
				// toJsonMap is looked up reflectively, so the stream data class is not referenced here
				final Method toJsonMapMethod = streamData.getClass().getMethod("toJsonMap");
				final Map<String, Object> sdMap = (Map<String, Object>) toJsonMapMethod.invoke(streamData);
				AttributesUtils.addPropertyToMap(properties, "strm", sdMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		spanBuilder.addAttributes(
				AttributesUtils.createAttribute("properties", properties));
	}
}
