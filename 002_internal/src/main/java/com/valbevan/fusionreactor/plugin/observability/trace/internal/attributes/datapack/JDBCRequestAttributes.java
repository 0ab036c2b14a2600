/*
 * Builds span attributes for JDBC transactions: a "properties" map of timings, row counts and
 * statement flags, plus an "expln" string rendered from the query plan stored on the transaction.
 * addSpanAttributes hands the plan to getMappedJDBCExplanation, which renders it with map. It then
 * adds the rendered UTF-8 byte length to a running counter and marks the transaction once that
 * counter reaches a limit.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.datapack;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;

import io.opentelemetry.proto.trace.v1.Span;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class JDBCRequestAttributes {

	/**
	 * Internal property key that is set to "true" on the transaction when an explanation is
	 * skipped for size.
	 */
	public static final String TXN_KEY_EXPLANATION_OMITTED = "explanation_removed";

	public static void addSpanAttributes(
			final BaseTransaction txn,
			final Span.Builder spanBuilder, final Boolean obfuscate) {
		// obfuscate is not applied to JDBC requests
		Map<String, Object> properties = new LinkedHashMap<>();
		AttributesUtils.addPropertyToMap(properties, "exec", txn.getPropertyUnsafe("ExecutionElapsedTime"));
		AttributesUtils.addPropertyToMap(properties, "rc", txn.getPropertyUnsafe("RowHighWatermark"));
		AttributesUtils.addPropertyToMap(properties, "p", txn.getPropertyUnsafe("PreparedStatement"));
		AttributesUtils.addPropertyToMap(properties, "rl", txn.getPropertyUnsafe("RowLimiterActivated"));
		AttributesUtils.addPropertyToMap(properties, "total", txn.getPropertyUnsafe("Duration"));
		AttributesUtils.addPropertyToMap(properties, "src", AttributesUtils.getTxnPropString(txn, "SourceName"));

		spanBuilder.addAttributes(
				AttributesUtils.createAttribute("properties", properties));

		// The cast requires the transaction to implement JDBCMetricHolder;
		// DefaultAttributes.addPropertyAttributes routes only the JDBCRequest flavour here. A null
		// or empty plan adds no expln attribute.
		Map<Object, Object> explanation = ((JDBCMetricHolder) txn).getExplanation();
		if (explanation != null && explanation.size() > 0) {
			// The counter starts at 0 and the limit is Long.MAX_VALUE, so the size check passes
			// and the plan is rendered on this call.
			final String expln =
					getMappedJDBCExplanation(
							txn,
							Long.MAX_VALUE,
							new AtomicLong(0L),
							explanation);
			AttributesUtils.addAttribute(spanBuilder, "expln", expln);
		}
	}

	private static String getMappedJDBCExplanation(
			final BaseTransaction txn,
			final long limit,
			final AtomicLong explanationSize,
			final Map<Object, Object> explanation) {
		if (explanationSize.get() >= limit) {
			txn.setInternalProperty(TXN_KEY_EXPLANATION_OMITTED, "true");
			return null;
		} else {
			final String expln = map(explanation);
			explanationSize.set(
					explanationSize.get()
							+ expln.getBytes(StandardCharsets.UTF_8).length);
			return expln;
		}
	}

	private static String map(final Map<Object, Object> explanation) {
		StringBuffer buf = new StringBuffer();
		if (explanation != null) {
			int i = 0;
			List<List<Object>> table;
			// Tables are read from "table0", "table1" and so on, and reading stops at the first
			// missing index, so a gap hides all later tables. An empty table is skipped and
			// produces no braces.
			while ((table = (List<List<Object>>) explanation.get("table" + i)) != null) {

				/* Only opening root entry, if there is data (avoid empty tables)
				 * ================================================= */
				if (table.size() > 0) {
					buf.append("{");


					/* Discern whether we have a table with headers or not
					 * ================================================= */
					List<Object> possibleHeaderRow = table.get(0);
					// A one-cell first row marks a headerless table, so [[a],[b]] renders as
					// {[[a]],[[b]]}.
					if (possibleHeaderRow.size() == 1) {
						/* If only one column, do not use header, simply output values as an array
						 * ================================================= */
						for (List<Object> row : table) {
							buf.append("[");

							for (Object cell : row) {
								buf.append("[" + cell.toString() + "],");
							}

							buf.deleteCharAt(buf.length() - 1); // remove last coma
							buf.append("],");

						}
						buf.deleteCharAt(buf.length() - 1); // remove last coma
					} else {
						/* we have a table with headers, start out by creating the header row
						 * ================================================= */
						String[] headers =
								possibleHeaderRow
										.toArray(new String[possibleHeaderRow.size()]);


						/* Output data rows
						 * ================================================= */
						for (int dataRowIndex = 1; dataRowIndex < table.size(); dataRowIndex++) {
							// Otherwise row 0 supplies the column names, which must be Strings for
							// toArray, and each data row needs at least that many cells. For
							// example, [[id,type],[1,ALL]] renders as {[id='1',type='ALL']}.
							List<Object> row = table.get(dataRowIndex);

							buf.append("[");

							for (int columnIndex = 0; columnIndex < headers.length; columnIndex++) {
								buf.append(String.format("%s='%s',", headers[columnIndex], row.get(columnIndex)));
							}

							buf.deleteCharAt(buf.length() - 1); // remove last coma
							buf.append("]");
						}

					}
					buf.append("}");
				}
				i++;
			}
		}
		return buf.toString();
	}
}
