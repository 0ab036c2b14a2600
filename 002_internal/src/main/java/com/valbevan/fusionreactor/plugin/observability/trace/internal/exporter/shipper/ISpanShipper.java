/*
 * Contract for sinks that take finished transactions or prebuilt OTLP spans and are closed when
 * done.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.proto.trace.v1.Span;

import java.io.Closeable;
import java.util.List;

public interface ISpanShipper extends Closeable {
	void add(BaseTransaction transaction);

	void add(List<Span> spans);
}
