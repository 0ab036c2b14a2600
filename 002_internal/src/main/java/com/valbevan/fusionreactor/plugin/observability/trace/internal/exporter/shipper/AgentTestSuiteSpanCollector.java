/*
 * Buffers finished transactions in memory, grouped by trace ID, and returns them as serialized
 * OTLP spans when a caller asks for one trace. It is an OSGi component that acts only when tracing
 * is on and the fr.observability.trace.is_test_suite system property is true. In that case
 * activate registers it as an ISpanShipper and, if a Map service matching LaunchRegistry=true
 * exists, stores itself in that map under FRAPI_MAP_KEY so it can be found there. Transactions
 * arrive through add(BaseTransaction), and collect(traceID) drains one trace. deactivate
 * unregisters the service, clears the buffer and withdraws the map entry.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.Span;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class AgentTestSuiteSpanCollector implements ISpanShipper {

	private final static String FRAPI_MAP_KEY = "AgentTestSuiteSpanCollector";

	/**
	 * Static, so every instance of the class shares it; all reads and writes go through a lock on
	 * this map.
	 */
	private static final Map<String, List<BaseTransaction>> txns = new HashMap<>();

	private ServiceRegistration<ISpanShipper> iSpanShipperServiceRegistration;
	private Map launchMap;
	private ServiceReference launchMapReference;

	@Override
	public void add(BaseTransaction transaction) {
		synchronized (txns) {
			try {
				// Appends to the trace's existing list or starts a new one, so two transactions
				// with trace ID T end up as one two-element list under T. Any failure is printed
				// and that transaction is dropped.
				List<BaseTransaction> baseTransactions = txns.get(transaction.getTraceID());
				if (baseTransactions != null) {
					baseTransactions.add(transaction);
					txns.put(transaction.getTraceID(), baseTransactions);
				} else {
					ArrayList<BaseTransaction> txnList = new ArrayList<>();
					txnList.add(transaction);
					txns.put(transaction.getTraceID(), txnList);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void add(List<Span> spans) {
		//Do nothing
	}

	/**
	 * Removes the stored transactions for the given trace id, converts them to spans
	 * and serializes them, ordered by start time.
	 *
	 * @return the serialized spans, or null if the conversion failed.
	 */
	public List<byte[]> collect(final String traceID) {
		try {
			final List<BaseTransaction> traceTransactions;
			// Removing under the lock means each trace is handed out at most once, and the
			// conversion then runs outside the lock. An unknown trace ID gives null here, which
			// the converter treats as no transactions, so the result is an empty list.
			synchronized (txns) {
				traceTransactions = txns.remove(traceID);
			}

			// The converter always returns one ResourceSpans holding one
			// InstrumentationLibrarySpans, so index 0 is read at both levels. Spans are sorted by
			// start time: starts of 30, 10 and 20 ns come back as 10, 20, 30.
			return ProtobufSpanConverter.convertTransactions(traceTransactions, null, null).get(0)
					.getInstrumentationLibrarySpans(0).getSpansList().stream()
					.sorted(Comparator.comparingLong(Span::getStartTimeUnixNano))
					.map(Span::toByteArray)
					.collect(Collectors.toList());
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	@Override
	public void close() throws IOException {
		//Do nothing
	}

	protected void activate(ComponentContext context) {

		if (SpanShipper.TRACE_ENABLED && Boolean.getBoolean("fr.observability.trace.is_test_suite")) {
			iSpanShipperServiceRegistration =
					context.getBundleContext().registerService(ISpanShipper.class, this, null);

			// Takes the first Map service registered with LaunchRegistry=true, then stores this
			// collector under FRAPI_MAP_KEY so the test side can look it up. Without one the
			// collector is not published.
			ServiceReference sr = null;
			try {
				ServiceReference[] refs = context.getBundleContext().getServiceReferences(Map.class.getName(),
						"(LaunchRegistry=true)");
				// Only the first matching reference is used when several services match the
				// filter.
				sr = refs == null ? null : refs[0];
			} catch (InvalidSyntaxException e) {
				e.printStackTrace();
			}
			launchMap = sr == null ? null : (Map) context.getBundleContext().getService(sr);
			if (launchMap != null) {
				launchMapReference = sr;
				launchMap.put(FRAPI_MAP_KEY, this);
			}
		}
	}

	protected void deactivate(ComponentContext context) {

		if (SpanShipper.TRACE_ENABLED && Boolean.getBoolean("fr.observability.trace.is_test_suite")) {

			if (iSpanShipperServiceRegistration != null) {
				iSpanShipperServiceRegistration.unregister();
			}

			// Clears the shared buffer so pending transactions do not outlive the component.
			txns.clear();
			if (launchMap != null) {
				launchMap.remove(FRAPI_MAP_KEY);
				// Releases the service reference obtained in activate.
				context.getBundleContext().ungetService(launchMapReference);
			}
		}
	}

}
