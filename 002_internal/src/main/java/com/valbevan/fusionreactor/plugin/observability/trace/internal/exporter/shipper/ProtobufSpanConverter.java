/*
 * Turns agent transactions and their OpenTelemetry SDK span data into OTLP protobuf messages.
 * convertTransactions puts the converted transactions, plus any prebuilt spans, into one
 * ResourceSpans. That message carries the resource and instrumentation library stored earlier by
 * the two static setters, so those setters must run before any conversion. convertTxnToSpan copies
 * IDs, name, kind, attributes, events, links and status from the SpanData but takes timing from
 * the transaction. convertUnsampledITTChild builds a span from the transaction alone. Both then
 * add datapack and semantic attributes; each set is switched by a system property read once at
 * class load and may fail without losing the span.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper;

import com.google.protobuf.ByteString;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.datapack.DefaultAttributes;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.utils.ImplementedTransactionFlavour;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.internal.OtelEncodingUtils;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.ArrayValue;
import io.opentelemetry.proto.common.v1.InstrumentationLibrary;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.resource.v1.Resource;
import io.opentelemetry.proto.trace.v1.InstrumentationLibrarySpans;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.Span;
import io.opentelemetry.proto.trace.v1.Status;
import io.opentelemetry.sdk.common.InstrumentationLibraryInfo;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.data.StatusData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.osgi.service.log.LogService;

public class ProtobufSpanConverter {

	/**
	 * False unless the property is set to true; the value is passed to DefaultAttributes for both
	 * the base and the property attribute sets.
	 */
	private static final boolean OBFUSCATE_DATAPACK_ATTRIBUTES = Boolean.getBoolean("fr.observability.trace" +
			".attributes.datapack.obfuscation.enabled");
	/**
	 * Unlike the flag above, this flag and the semantic one default to true and are turned off
	 * only by the value false.
	 */
	private static final boolean ADD_DATAPACK_ATTRIBUTES = Boolean.parseBoolean(System.getProperty(
			"fr.observability.trace" +
					".attributes.datapack.enabled", "true"));
	private static final boolean ADD_SEMANTIC_ATTRIBUTES = Boolean.parseBoolean(System.getProperty(
			"fr.observability.trace" +
					".attributes.semantics.enabled", "true"));


	/**
	 * Shared by every conversion in the process; each setter call replaces the whole value.
	 */
	private static Resource resource;
	private static InstrumentationLibrary instrumentationLibraryInfo;


	public static void setResource(io.opentelemetry.sdk.resources.Resource res) {
		resource = toProto(res);
	}

	public static void setInstrumentationLibrary(InstrumentationLibraryInfo libInfo) {
		instrumentationLibraryInfo = toProto(libInfo);
	}

	public static List<ResourceSpans> convertTransactions(final List<BaseTransaction> transactions,
														  final List<Span> spans, final LogService logService) {

		final InstrumentationLibrarySpans.Builder libSpans =
				InstrumentationLibrarySpans.newBuilder()
						.setInstrumentationLibrary(instrumentationLibraryInfo);

		if (transactions != null) {
			for (final BaseTransaction txn : transactions) {

				// The result is cast to SpanData, from which convertTxnToSpan reads IDs, name,
				// kind, attributes, events, links and status.
				final SpanData spanData = (SpanData) txn._getAndClearSpanData();

				final Span span = convertTxnToSpan(txn, spanData, logService);

				libSpans.addSpans(span);
			}
		}


		if (spans != null) {
			// Prebuilt spans are appended after the converted ones, unchanged.
			libSpans.addAllSpans(spans);
		}

		final ResourceSpans resourceSpans = ResourceSpans.newBuilder()
				.setResource(resource)
				.addInstrumentationLibrarySpans(libSpans)
				.build();

		// Always exactly one ResourceSpans with one InstrumentationLibrarySpans, even when both
		// inputs are null.
		return Collections.singletonList(resourceSpans);
	}

	public static Span convertTxnToSpan(final BaseTransaction txn, final SpanData spanData,
										final LogService logService) {
		final Span.Builder spanBuilder = Span.newBuilder();
		// IDs are hex strings decoded to bytes, so a 32-character trace ID becomes 16 bytes and a
		// 16-character span ID becomes 8 bytes.
		spanBuilder.setTraceId(stringToByteString(spanData.getTraceId()));
		spanBuilder.setSpanId(stringToByteString(spanData.getSpanId()));
		spanBuilder.setParentSpanId(stringToByteString(spanData.getParentSpanId()));
		spanBuilder.setTraceState(traceStateToString(spanData.getSpanContext().getTraceState()));
		spanBuilder.setName(AttributesUtils.trim(spanData.getName()));

		// The SDK kinds INTERNAL, SERVER, CLIENT, PRODUCER and CONSUMER have ordinals 0 to 4,
		// while the proto enum reserves 0 for UNSPECIFIED. Adding one maps SERVER (1) to
		// SPAN_KIND_SERVER (2).
		final Span.SpanKind spanKind = Span.SpanKind.forNumber(spanData.getKind().ordinal() + 1);
		spanBuilder.setKind(spanKind);

		// Timing comes from the transaction, not the SpanData: a start of 1,500 ms becomes
		// 1,500,000,000 ns, and a duration of 2,000,000 ns puts the end at 1,502,000,000 ns.
		final long startTimeEpochNanos = TimeUnit.MILLISECONDS.toNanos(txn.getStartTime());

		spanBuilder.setStartTimeUnixNano(startTimeEpochNanos);
		spanBuilder.setEndTimeUnixNano(startTimeEpochNanos + txn.getDurationNanos());
		spanBuilder.addAllAttributes(writeAttributes(spanData.getAttributes()));
		// Attributes recorded minus attributes kept, so 10 recorded with 8 retained reports 2
		// dropped.
		spanBuilder.setDroppedAttributesCount(
				spanData.getTotalAttributeCount() - spanData.getAttributes().size());

		for (final EventData event : spanData.getEvents()) {
			final Span.Event.Builder eventBuilder = Span.Event.newBuilder();
			eventBuilder.setTimeUnixNano(event.getEpochNanos());
			eventBuilder.setName(AttributesUtils.trim(event.getName()));
			// Event attribute strings are passed through untrimmed, unlike span and link
			// attributes.
			eventBuilder.addAllAttributes(writeAttributes(event.getAttributes(), false));
			eventBuilder.setDroppedAttributesCount(event.getDroppedAttributesCount());

			spanBuilder.addEvents(eventBuilder.build());
		}

		for (final LinkData link : spanData.getLinks()) {
			final Span.Link.Builder linkBuilder = Span.Link.newBuilder();
			final SpanContext spanContext = link.getSpanContext();
			linkBuilder.setTraceId(stringToByteString(spanContext.getTraceId()));
			linkBuilder.setSpanId(stringToByteString(spanContext.getSpanId()));
			linkBuilder.setTraceState(traceStateToString(spanContext.getTraceState()));
			linkBuilder.setDroppedAttributesCount(
					link.getTotalAttributeCount() - link.getAttributes().size());
			linkBuilder.addAllAttributes(writeAttributes(link.getAttributes()));

			spanBuilder.addLinks(linkBuilder.build());
		}

		final StatusData statusData = spanData.getStatus();
		// The SDK status codes UNSET, OK and ERROR have ordinals 0, 1 and 2, which line up with
		// the proto code values.
		final Status status = Status.newBuilder()
				.setMessage(AttributesUtils.trim(statusData.getDescription()))
				.setCodeValue(statusData.getStatusCode().ordinal())
				.build();
		spanBuilder.setStatus(status);

		// Datapack attributes go on before semantic ones. A failure in either is logged when a
		// LogService was given and ignored otherwise; the span is still returned with whatever was
		// added before the failure.
		if (ADD_DATAPACK_ATTRIBUTES) {
			try {
				addDatapackAttributes(txn, spanBuilder);
			} catch (final Throwable t) {
				if (logService != null) {
					logService.log(LogService.LOG_WARNING, "There was an error " +
							"setting datapack attributes.", t);
				}
			}
		}

		if (ADD_SEMANTIC_ATTRIBUTES) {
			try {
				ImplementedTransactionFlavour.addSemanticAttributes(txn, spanBuilder);
			} catch (final Throwable t) {
				if (logService != null) {
					logService.log(LogService.LOG_ERROR, "There was an error setting " +
							"semantic attributes", t);
				}
			}
		}

		return spanBuilder.build();
	}

	/**
	 * No SpanData is used here: the IDs and name come from the transaction and the parent ID from
	 * the caller. The span carries no trace state, SDK attributes, events or links.
	 */
	public static Span convertUnsampledITTChild(final BaseTransaction txn, final String parentSpanID,
												final LogService logService) {
		final Span.Builder spanBuilder = Span.newBuilder();
		spanBuilder.setTraceId(stringToByteString(txn.getTraceID()));
		spanBuilder.setSpanId(stringToByteString(txn.getSpanID()));
		spanBuilder.setParentSpanId(stringToByteString(parentSpanID));
		spanBuilder.setName(AttributesUtils.trim(txn.getFlavor()));

		// The kind comes from the transaction's flavour, shifted by one for the same enum offset
		// as in convertTxnToSpan.
		final Span.SpanKind spanKind = Span.SpanKind.forNumber(
				ImplementedTransactionFlavour.getSpanKind(txn).ordinal() + 1);
		spanBuilder.setKind(spanKind);

		final long startTimeEpochNanos = TimeUnit.MILLISECONDS.toNanos(txn.getStartTime());

		spanBuilder.setStartTimeUnixNano(startTimeEpochNanos);
		spanBuilder.setEndTimeUnixNano(startTimeEpochNanos + txn.getDurationNanos());

		// With no trapped throwable the message is empty. The code is ERROR whenever the
		// transaction reports an error and OK otherwise, never UNSET.
		final Status status = Status.newBuilder()
				.setMessage(AttributesUtils.trim(txn.getTrappedThrowable() != null
						? txn.getTrappedThrowable().getLocalizedMessage() : ""))
				.setCodeValue(txn.isInError() ? Status.StatusCode.STATUS_CODE_ERROR_VALUE : Status.StatusCode.STATUS_CODE_OK_VALUE)
				.build();
		spanBuilder.setStatus(status);

		if (ADD_DATAPACK_ATTRIBUTES) {
			try {
				addDatapackAttributes(txn, spanBuilder);
			} catch (final Throwable t) {
				if (logService != null) {
					logService.log(LogService.LOG_WARNING, "There was an error " +
							"setting datapack attributes.", t);
				}
			}
		}

		if (ADD_SEMANTIC_ATTRIBUTES) {
			try {
				ImplementedTransactionFlavour.addSemanticAttributes(txn, spanBuilder);
			} catch (final Throwable t) {
				if (logService != null) {
					logService.log(LogService.LOG_ERROR, "There was an error setting " +
							"semantic attributes", t);
				}
			}
		}

		return spanBuilder.build();
	}

	/**
	 * Picks the conversion by runtime type, and any other type, including null, gives null. The
	 * cast to T is unchecked, so the field receiving the result must match the input's type.
	 */
	private static <S, T> T toProto(final S o) {
		if (o instanceof io.opentelemetry.sdk.resources.Resource) {
			final io.opentelemetry.sdk.resources.Resource sdkResource = (io.opentelemetry.sdk.resources.Resource) o;
			return (T) Resource.newBuilder()
					.addAllAttributes(writeAttributes(sdkResource.getAttributes()))
					.build();
		}
		if (o instanceof InstrumentationLibraryInfo) {
			final InstrumentationLibraryInfo info = (InstrumentationLibraryInfo) o;

			return (T) InstrumentationLibrary.newBuilder()
					.setName(info.getName())
					.setVersion(info.getVersion())
					.build();
		}
		return null;
	}

	private static List<KeyValue> writeAttributes(final Attributes attributes) {
		return writeAttributes(attributes, true);
	}

	/**
	 * Only plain STRING values are trimmed when shouldTrim is set; strings inside arrays are
	 * copied as they are. A type not handled by the switch leaves the value empty, but the key is
	 * still emitted.
	 */
	private static List<KeyValue> writeAttributes(final Attributes attributes, final boolean shouldTrim) {
		final List<KeyValue> results = new ArrayList<>();

		attributes.forEach((k, v) -> {
			final AnyValue.Builder valueBuilder = AnyValue.newBuilder();

			switch (k.getType()) {
				case STRING:
					valueBuilder.setStringValue(shouldTrim ? AttributesUtils.trim((String) v) :
							(String) v);
					break;
				case BOOLEAN:
					valueBuilder.setBoolValue((Boolean) v);
					break;
				case LONG:
					valueBuilder.setIntValue((Long) v);
					break;
				case DOUBLE:
					valueBuilder.setDoubleValue((Double) v);
					break;
				case STRING_ARRAY:
					valueBuilder.setArrayValue(setArrayAttributes((List<String>) v,
							s -> AnyValue.newBuilder().setStringValue(s).build()));
					break;
				case BOOLEAN_ARRAY:
					valueBuilder.setArrayValue(setArrayAttributes((List<Boolean>) v,
							b -> AnyValue.newBuilder().setBoolValue(b).build()));
					break;
				case LONG_ARRAY:
					valueBuilder.setArrayValue(setArrayAttributes((List<Long>) v,
							l -> AnyValue.newBuilder().setIntValue(l).build()));
					break;
				case DOUBLE_ARRAY:
					valueBuilder.setArrayValue(setArrayAttributes((List<Double>) v,
							d -> AnyValue.newBuilder().setDoubleValue(d).build()));
					break;
			}

			final KeyValue keyValue = KeyValue.newBuilder().setKey(k.getKey())
					.setValue(valueBuilder.build()).build();
			results.add(keyValue);
		});

		return results;
	}

	private static <T> ArrayValue.Builder setArrayAttributes(final List<T> values,
															 final Function<T, AnyValue> mapping) {
		final ArrayValue.Builder arrayValueBuilder = ArrayValue.newBuilder();
		// Null elements become an empty AnyValue so positions are kept: ["a", null] gives a string
		// value followed by an empty one.
		arrayValueBuilder.addAllValues(values.stream()
				.map(val -> val == null ? AnyValue.newBuilder().build() : mapping.apply(val))
				.collect(Collectors.toList()));

		return arrayValueBuilder;
	}

	private static ByteString stringToByteString(final String string) {
		// Decodes the whole string as hex, two characters per byte.
		return ByteString.copyFrom(
				OtelEncodingUtils.bytesFromBase16(string, string.length()));
	}

	/**
	 * Joins key=value pairs with commas, so a=1 and b=2 give "a=1,b=2", and an empty state gives
	 * an empty string. Pair order follows asMap.
	 */
	private static String traceStateToString(final TraceState traceState) {
		final Map<String, String> traceStateMap = traceState.asMap();
		final StringBuilder traceStateBuilder = new StringBuilder();

		traceStateMap.forEach((k, v) -> {
			if (traceStateBuilder.length() > 0) {
				traceStateBuilder.append(",");
			}
			traceStateBuilder.append(k).append("=").append(v);
		});

		return traceStateBuilder.toString();
	}

	private static void addDatapackAttributes(final BaseTransaction txn, final Span.Builder spanBuilder) {
		DefaultAttributes.addBaseSpanAttributes(txn, spanBuilder, OBFUSCATE_DATAPACK_ATTRIBUTES);
		DefaultAttributes.addPropertyAttributes(txn, spanBuilder, OBFUSCATE_DATAPACK_ATTRIBUTES);

		// Flavour statistics and detailed attributes are added only for master transactions, while
		// base and property attributes go on every span.
		if (txn.isMasterTransaction()) {
			DefaultAttributes.addFlvStatsAttribute(txn, spanBuilder);
			DefaultAttributes.addDetailedSpanAttributes(txn, spanBuilder);
		}
	}
}
