/*
 * Turns transaction lifecycle callbacks into OpenTelemetry spans and tracks which span is active
 * in the span store. When a transaction opens, a span is built from its flavour. Its parent is a
 * context the trace injector put on the thread, or one the caller passes in. It may also carry a
 * link to a second extracted context. The span then becomes the active tracked span. When the
 * transaction closes, the active span passes back to the previous or parent span, status and
 * attributes are set, listeners are told, the span ends at start time plus duration, and sampled
 * spans go to the shipper. activate installs the injector and registers the callback roles,
 * deactivate undoes them, and configuration events refresh header names, messaging propagation and
 * the sample ratio.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.apm.transit.api.ETransactionSampledState;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.eventsnapshot.IEventSnapshotRetriever;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.profile.IProfileConverter;
import com.valbevan.fusionreactor.osgi.IContextStore;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITransactionTracer;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.TrackedSpan;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.ISpanShipper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.itt.TracesIttProcessor;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.store.ITrackedSpanStore;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.utils.ImplementedTransactionFlavour;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.utils.TracingUtils;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.sdk.ISdkProvider;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.trace.ReadableSpan;

import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.MixinUtils;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Activated at once with no configuration and published only as ITransactionTracer; the listener,
 * event handler and license callback roles are registered by hand in activate, so they exist only
 * between activate and deactivate.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITransactionTracer.class)
public class TransactionTracer implements ITransactionTracer, ITransactionOpenedListener, ITransactionClosedListener, ITransactionErrorListener, EventHandler, IFrameworkLicenseCallback {

	/**
	 * Mandatory references are set and cleared through the bind/unbind pairs at the end of the
	 * class, so a field can be null after an unbind, which is why startSpan and endSpan re-read
	 * and null-check the store, shipper and log service.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IServerLookup serverLookup;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ITrackedSpanStore spanStore;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LogService logService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ITransit transit;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IVersion version;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IScheduler scheduler;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IObfuscator obfuscator;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IContextStore contextStore;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ISessionProvider sessionProvider;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ISdkProvider sdkProvider;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ILicense license;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ISpanShipper spanShipper;

	/**
	 * Static and optional: the bind and unbind methods below set or clear it, so any reader must
	 * expect null whenever no converter is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC, bind = "bindProfileConverter", unbind = "unbindProfileConverter")
	public static volatile IProfileConverter profileConverter;
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC, bind = "bindEventSnapshotRetriever", unbind = "unbindEventSnapshotRetriever")
	public static volatile IEventSnapshotRetriever eventSnapshotRetriever;

	/**
	 * Copy-on-write lets the fire methods iterate a snapshot while the dynamic bind and unbind
	 * methods add or remove listeners on other threads.
	 */
	@Reference(name = "traceListeners", referenceInterface = ITraceListener.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, bind = "bindTraceListener", unbind = "unbindTraceListener")
	private final List<ITraceListener> traceListeners = new CopyOnWriteArrayList<>();

	/**
	 * Filled through the setter handed to the TraceInjector in activate with a context extracted
	 * from incoming data; the next startSpan on the same thread consumes and removes it when it
	 * holds a valid span context.
	 */
	private final ThreadLocal<Context> contextThreadLocal = new ThreadLocal<>();
	/**
	 * Filled by the injector's second setter; the next startSpan on the thread always removes it,
	 * and adds it as a link only if its span context is valid and sampled.
	 */
	private final ThreadLocal<Context> contextThreadLocalLinks = new ThreadLocal<>();

	/**
	 * Null when the ITT system property is false or after deactivate, so every use checks for null
	 * first.
	 */
	private TracesIttProcessor tracesIttProcessor;

	/**
	 * Kept so deactivate can unregister exactly the services activate registered.
	 */
	private ServiceRegistration<?> licenseCallbackRegistration;
	private ServiceRegistration<?> transactionListenerRegistration;
	private ServiceRegistration<?> eventHandlerRegistration;

	/**
	 * The internal property key under which an extracted context {@link Scope} is stored.
	 */
	private static final String EXTRACTED_SCOPE_PROPERTY_KEY = "__extracted_scope";
	/**
	 * Internal property holding the tracked span that was active when this transaction's span
	 * started, read back in endSpan to restore it.
	 */
	private static final String PREVIOUS_SPAN_PROPERTY_KEY = "__previous_span";
	/**
	 * Read once at class load with a default of 100; a non-numeric property value makes class
	 * initialisation fail with NumberFormatException.
	 */
	private static final int CHILD_SPAN_LIMIT = Integer.parseInt(System.getProperty("fr.observability.trace.span.child.limit", "100"));

	/**
	 * Enabled unless the property is set to something other than "true", compared
	 * case-insensitively.
	 */
	public static final boolean ADD_DATAPACK_ATTRIBUTES = Boolean.parseBoolean(System.getProperty("fr.observability.trace.attributes.datapack.enabled", "true"));
	public static final boolean OBFUSCATE_DATAPACK_ATTRIBUTES = Boolean.getBoolean("fr.observability.trace.attributes.datapack.obfuscation.enabled");
	public static final boolean ADD_SEMANTIC_ATTRIBUTES = Boolean.parseBoolean(System.getProperty("fr.observability.trace.attributes.semantics.enabled", "true"));
	public static final boolean OBFUSCATE_ATTRIBUTES = MixinUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES;

	/**
	 * Set from the session provider in activate and shared statically.
	 */
	public static String clientId;


	/**
	 * Order matters: the ITT processor is built from mandatory references first, then the injector
	 * is installed so agent extraction fills this component's thread locals, and only then are the
	 * listener roles registered that lead to startSpan and endSpan.
	 */
	protected void activate(final ComponentContext context) {
		tracesIttProcessor = Boolean.parseBoolean(System.getProperty("fr.observability.trace.itt.enabled", "true")) ? new TracesIttProcessor(
				logService, scheduler, contextStore, spanShipper) : null;
		// Seeds the cloud flag from the current license; later changes reach the processor through
		// licenseChanged.
		if (tracesIttProcessor != null) tracesIttProcessor.setIsCloud(license.isCloud());

		// The thread-local setters are the only link from the injector to startSpan: extracted
		// parents land in contextThreadLocal and links in contextThreadLocalLinks.
		TraceInjector injector = new TraceInjector(sdkProvider.getOpenTelemetrySdk(), configuration, contextThreadLocal::set, contextThreadLocalLinks::set);

		// setup the agent to use our Management api
		Management.setTraceInjector(injector);
		setHttpSemanticsHeaders();

		TransactionTracer.clientId = sessionProvider.getClientId();

		// Registered with no properties.
		licenseCallbackRegistration = context.getBundleContext().registerService(IFrameworkLicenseCallback.class, this, null);
		transactionListenerRegistration = context.getBundleContext()
				.registerService(
						new String[]{
								ITransactionOpenedListener.class.getName(),
								ITransactionClosedListener.class.getName(),
								ITransactionErrorListener.class.getName(),
						}, this,
						null);

		// Only these two topics reach handleEvent, which treats anything other than the headers
		// topic as a tracing configuration event.
		Dictionary<String, Object> props = new Hashtable<>(1);
		props.put(EventConstants.EVENT_TOPIC,
				new String[]{
						"transactionHeadersConfigEvent",
						"tracingConfigEvent"
				});
		eventHandlerRegistration = context.getBundleContext().registerService(EventHandler.class, this, props);
	}

	/**
	 * Each registration is null-checked because activate may have failed before creating it.
	 */
	protected void deactivate(ComponentContext context) {
		if(licenseCallbackRegistration != null) licenseCallbackRegistration.unregister();
		if(transactionListenerRegistration != null) transactionListenerRegistration.unregister();
		if(eventHandlerRegistration != null) eventHandlerRegistration.unregister();
		if(tracesIttProcessor != null) {
			tracesIttProcessor.stopSchedule();
			// Nulling the processor makes endSpan and licenseChanged skip it from now on.
			tracesIttProcessor = null;
		}
		// A no-op injector replaces ours, so agent calls after deactivation no longer write into
		// this component's thread locals.
		Management.setTraceInjector(new ITraceInjector.NoopTraceInjector());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hasOpened(BaseTransaction transaction) {
		// if not a tracing transaction then start the span
		if (!(transaction instanceof TracingTransaction)) startSpan(transaction, null, true, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object startSpan(BaseTransaction transaction, Object contextData, boolean makeCurrent, String kindOverride) {
		// Returns the started Span, or null when traces are off, the transaction is rejected, it
		// has no flavour, or any step throws (logged below).
		try {
			// do not run if traces are disabled or trace creation is denied
			if (!sdkProvider.tracesEnabled() || TracingUtils.rejectSpanCreation(transaction)) return null;

			// get the flavour
			String flavour = transaction.getFlavor();

			// if there is no flavour then don't create span
			if (flavour == null) return null;

			// if a trace has been extracted then we use that one
			Context extracted = this.contextThreadLocal.get();
			// Making the extracted context current means a builder with no explicit parent uses it
			// as parent, because OpenTelemetry takes the parent from Context.current() by default.
			if (extracted != null && Span.fromContext(extracted).getSpanContext().isValid()) {
				// make the extracted current, and store
				Scope scope = extracted.makeCurrent();
				// keep the scope so it can be closed when the span ends
				transaction.setInternalProperty(EXTRACTED_SCOPE_PROPERTY_KEY, scope);
				// Removed so a later transaction on this thread does not reuse the same extracted
				// parent.
				this.contextThreadLocal.remove();
			}

			// attempt to get a span builder
			SpanBuilder spanBuilder = sdkProvider.getOTelTracer().spanBuilder(flavour);

			// get a linked trace configuration
			Context extractedLink = this.contextThreadLocalLinks.get();
			// The link context is removed whether or not it was usable, so it applies to one span
			// at most.
			if (extractedLink != null) {
				// add the link, and remove the thread local
				SpanContext spanContext = Span.fromContext(extractedLink).getSpanContext();
				if (spanContext.isValid() && spanContext.isSampled())
					spanBuilder.addLink(spanContext);
				this.contextThreadLocalLinks.remove();
			}

			// has a custom context
			if (contextData instanceof Context) {
				// An explicit Context from the caller overrides the current one, including an
				// extracted parent made current above.
				spanBuilder.setParent((Context) contextData);
			}

			// check if there was a kind override
			if (kindOverride == null) {
				// set the kind from the transaction
				spanBuilder.setSpanKind(ImplementedTransactionFlavour.getSpanKind(transaction));
			} else {
				// valueOf needs an exact enum name: "CLIENT" works, while "client" throws
				// IllegalArgumentException, which the catch below logs and turns into a null
				// result.
				spanBuilder.setSpanKind(SpanKind.valueOf(kindOverride));
			}

			// if the transaction parent sibling limit has been exceeded flag this new child span
			if (transaction.getParent() != null && transaction.getParent().getTotalChildCount() > CHILD_SPAN_LIMIT) {
				// The span is still created, only tagged; e.g. with the default limit of 100, a
				// parent reporting 101 children flags each new child.
				spanBuilder.setAttribute(AttributeConstants.TOO_MANY_CHILDREN_KEY, true);
				// keep count of culled spans on the parent and the master transaction
				Long culledCount = (Long) transaction.getParent().getInternalProperty("parent.culled.spancount");
				transaction.getParent().setInternalProperty("parent.culled.spancount", culledCount == null ? 1L : culledCount + 1);
				culledCount = (Long) transaction.getMasterTransaction().getInternalProperty("master.culled.spancount");
				transaction.getMasterTransaction().setInternalProperty("master.culled.spancount", culledCount == null ? 1L : culledCount + 1);
			}

			// set the start time
			spanBuilder.setStartTimestamp(transaction.getStartTime(), TimeUnit.MILLISECONDS);

			// build the span
			Span span = spanBuilder.startSpan();
			// Trace and span ids are copied onto the transaction so other code can correlate it
			// with the span.
			SpanContext context = span.getSpanContext();

			// update the source transaction
			transaction._setTraceID(context.getTraceId());
			transaction._setSpanID(context.getSpanId());

			// The state is only raised to SAMPLED here; an unsampled span leaves the transaction's
			// state as it was.
			if (context.isSampled()) {
				transaction._setSampledState(ETransactionSampledState.SAMPLED);
			}

			// move the span to the active scope
			Scope scope = makeCurrent ? span.makeCurrent() : null;

			// add to our store
			ITrackedSpanStore store = this.spanStore;
			// The tracked span keeps the scope, which is null when makeCurrent is false, so it can
			// be closed when the span ends.
			if (store != null) {
				final TrackedSpan trackedSpan = new TrackedSpan(scope, span);
				transaction._setTrackedSpan(trackedSpan);
				// the span active on this thread before this one is given back when this one ends
				transaction.setInternalProperty(PREVIOUS_SPAN_PROPERTY_KEY, store.getActive());
				// The new span becomes active only after the one it replaces has been saved on the
				// transaction.
				store.setActive(trackedSpan);
			}

			// fire the listeners
			this.fireTraceListenerStart(transaction, Context.current().with(span));
			// The listeners have already run, so the span is returned to the caller as its last
			// step.
			return span;
		} catch (Throwable t) {
			// The log service may have been unbound, so a failure is then dropped without logging.
			if (logService != null) {
				logService.log(LogService.LOG_ERROR, "Error starting span.", t);
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hasClosed(BaseTransaction transaction) {
		this.endSpan(transaction);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endSpan(BaseTransaction transaction) {
		// Undoes startSpan for the transaction; the finally block closes any extracted scope even
		// on the early returns and on failure.
		try {
			// do not run if trace creation is denied
			if (TracingUtils.rejectSpanCreation(transaction)) return;

			// remove the active span from the store
			ITrackedSpanStore store = this.spanStore;
			// Returning here still runs the finally block below.
			if (store == null) return;

			Object tracked = transaction._getTrackedSpan();
			// The tracked span is cleared at the end of a successful call, so a second endSpan for
			// the same transaction stops here.
			if (!(tracked instanceof TrackedSpan)) return;
			TrackedSpan trackedSpan = ((TrackedSpan) tracked);

			// The active span is given back to the span that was active when this one started on
			// this thread, if still open, else to the parent still open on this thread, or cleared,
			// before status and attributes are set, so this happens even if a later step fails.
			BaseTransaction parent = transaction.getParent();
			// Example: S is active when T starts on this thread, so T saves S; if S is still open
			// when T ends, S becomes active, otherwise T's parent does if it ran on this thread,
			// otherwise the store is cleared.
			Object parentSpan = parent != null && parent.getThreadId() == Thread.currentThread().getId() ? parent._getTrackedSpan() : null;
			Object previous = transaction.getThreadId() == Thread.currentThread().getId() ? transaction.getInternalProperty(PREVIOUS_SPAN_PROPERTY_KEY) : null;
			if (previous instanceof TrackedSpan && !((TrackedSpan) previous).isEnded()) parentSpan = previous;
			if (parentSpan instanceof TrackedSpan) store.setActive((TrackedSpan) parentSpan); else store.clearActive();
			Span span = trackedSpan.getSpan();
			// The active span has already been handed back before this return.
			if (span == null) return;

			// set status code
			span.setStatus(transaction.isInError() ? StatusCode.ERROR : StatusCode.OK, transaction.getTrappedThrowable() != null ?
					transaction.getTrappedThrowable().getLocalizedMessage() : "");

			// check that itt processor has not been disposed
			if(tracesIttProcessor != null)
				tracesIttProcessor.processTxn(transaction, span);

			// Attributes are computed before the sampled check, so listeners get them even when
			// the span is not sampled. The shipper's converter puts them, with the datapack
			// attributes, on the exported span.
			Attributes attributes = ADD_SEMANTIC_ATTRIBUTES ? ImplementedTransactionFlavour.getSemanticAttributes(transaction, span) : Attributes.empty();

			// transaction has become sampled, so inject session details into span
			if (transaction.isSampled()) {

				// add the sdk client id attribute
				span.setAttribute(AttributeConstants.CLIENT_ID_KEY, this.sessionProvider.getClientId());
			}

			// fire the listeners
			this.fireTraceListenerEnd(transaction, attributes, Context.current().with(span));

			// end the span
			trackedSpan.end(TimeUnit.MILLISECONDS.toNanos(transaction.getStartTime()) + transaction.getDurationNanos());
			// a sampled span is shipped with its transaction
			ISpanShipper shipper = this.spanShipper;
			// Uses the span context's sampled flag rather than the transaction's; the span data is
			// taken after end so it carries the end timestamp.
			if (shipper != null && span.getSpanContext().isSampled()) {
				transaction._setSpanData(((ReadableSpan) span).toSpanData());
				shipper.add(transaction);
			}
			// Clearing the link makes later endSpan or setTrappedThrowable calls for this
			// transaction do nothing.
			transaction._setTrackedSpan(null);
		} catch (Throwable t) {
			// Errors are logged, not rethrown, so the transaction close path that called this
			// continues.
			if (logService != null) {
				logService.log(LogService.LOG_ERROR, "Error ending span.", t);
			}
		} finally {
			// check for any extracted context
			Scope scope = (Scope) transaction.getInternalProperty(EXTRACTED_SCOPE_PROPERTY_KEY);
			// exit any extracted context scope
			if (scope != null) {
				// The property is removed before closing, so the scope is closed at most once per
				// transaction.
				transaction.removeInternalProperty(EXTRACTED_SCOPE_PROPERTY_KEY);
				scope.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTrappedThrowable(BaseTransaction transaction, Throwable t, Object previous) {
		// Records the throwable as an exception event on the open span; the span's status is
		// decided later in endSpan from the transaction's error state.
		final Object tracked = transaction._getTrackedSpan();
		if(!(tracked instanceof TrackedSpan)) return;
		TrackedSpan trackedSpan = (TrackedSpan) tracked;
		Span span = trackedSpan.getSpan();
		span.recordException(t);
	}

	/**
	 * Each listener runs in its own try, so one failing listener neither stops the others nor
	 * breaks span start.
	 */
	private void fireTraceListenerStart(final BaseTransaction txn, final Context context) {
		for(ITraceListener listener : traceListeners) {
			try {
				listener.onStart(txn, context);
			} catch (Throwable t) {
				if(logService != null) logService.log(LogService.LOG_ERROR, "Trace onStart listener error - " + listener.getClass().getSimpleName(), t);
			}
		}
	}

	/**
	 * Listeners get the computed attributes even for unsampled spans, with the same per-listener
	 * isolation as the start path.
	 */
	private void fireTraceListenerEnd(final BaseTransaction txn, final Attributes attributes, final Context context) {
		for(ITraceListener listener : traceListeners) {
			try {
				listener.onEnd(txn, attributes, context);
			} catch (Throwable t) {
				if(logService != null) logService.log(LogService.LOG_ERROR, "Trace onEnd listener error - " + listener.getClass().getSimpleName(), t);
			}
		}
	}

	@Override
	public void handleEvent(final Event event) {
		// Only two topics are registered, so the else branch handles tracingConfigEvent.
		if(event.getTopic().equals("transactionHeadersConfigEvent")) {
			setHttpSemanticsHeaders();
		} else {
			// first process propagation changes
			Object prop = event.getProperty("observability.trace.propagation.messaging.type");
			// Propagation is changed only when the property is present as a String.
			if (prop instanceof String) TraceInjector.updateMessagingPropagation((String) prop, logService);

			// set the sample ratio based on the configuration
			Object ratio = event.getProperty("observability.trace.sampling.ratio");
			if (ratio != null) {
				// The ratio must be a String; e.g. "0.25" becomes 0.25, while a non-String value
				// or text such as "abc" throws out of handleEvent.
				double dratio = Double.parseDouble((String) ratio);
				sdkProvider.changeTraceSampleRatio(dratio);
				if (logService != null)
					logService.log(LogService.LOG_INFO, "Sampling ratio changed to " + dratio);
			}
		}
	}

	/**
	 * Joins configured names and the system property with a comma; config "X-A" and property "X-B"
	 * give "X-A,X-B", and both empty give ",". It runs at activation and on each headers event.
	 */
	private void setHttpSemanticsHeaders() {
		// setup the http semantics to use header names
		HttpSemanticAttributes.updateRequestHeaderNames(this.configuration.getStringValueOrDefault("request.header.names", "") + ","
				+ System.getProperty("fr.observability.trace.attributes.request.headers", ""));
		HttpSemanticAttributes.updateResponseHeaderNames(this.configuration.getStringValueOrDefault("response.header.names", "") + ","
				+ System.getProperty("fr.observability.trace.attributes.response.headers", ""));
	}

	/**
	 * Clears the shared static field, so any reader sees the converter as absent until another one
	 * is bound.
	 */
	protected void unbindProfileConverter(final IProfileConverter profileConverter) {
		TransactionTracer.profileConverter = null;
	}

	protected void bindProfileConverter(final IProfileConverter profileConverter) {
		TransactionTracer.profileConverter = profileConverter;
	}

	protected void unbindEventSnapshotRetriever(final IEventSnapshotRetriever eventSnapshotRetriever) {
		TransactionTracer.eventSnapshotRetriever = null;
	}

	protected void bindEventSnapshotRetriever(final IEventSnapshotRetriever eventSnapshotRetriever) {
		TransactionTracer.eventSnapshotRetriever = eventSnapshotRetriever;
	}

	/**
	 * Called by the framework as listeners come and go; the copy-on-write list makes this safe
	 * during iteration.
	 */
	protected void bindTraceListener(ITraceListener traceListener) {
		this.traceListeners.add(traceListener);
	}

	protected void unbindTraceListener(ITraceListener traceListener) {
		this.traceListeners.remove(traceListener);
	}

	/**
	 * The field is read once into a local, so a deactivate that sets it to null between the check
	 * and the call cannot cause a NullPointerException.
	 */
	@Override
	public void licenseChanged(License oldLicense, License newLicense) {
		// the itt processor is absent when disabled or after deactivation
		TracesIttProcessor processor = this.tracesIttProcessor;
		if (processor != null) processor.setIsCloud(newLicense.isCloud());
	}

	@Override
	public int priority() {
		// Returns the largest int; how priorities are ordered is decided by whoever calls
		// IFrameworkLicenseCallback.
		return Integer.MAX_VALUE;
	}

	protected void bindServerLookup(final IServerLookup serverLookup) {
		this.serverLookup = serverLookup;
	}

	/**
	 * The identity check means a late unbind of an old instance, arriving after a replacement was
	 * bound, does not clear the new one; the same pattern holds for every unbind below.
	 */
	protected void unbindServerLookup(final IServerLookup serverLookup) {
		if (this.serverLookup == serverLookup) this.serverLookup = null;
	}

	protected void bindSpanStore(final ITrackedSpanStore spanStore) {
		this.spanStore = spanStore;
	}

	/**
	 * With no store, startSpan skips tracking and endSpan returns early without ending the span.
	 */
	protected void unbindSpanStore(final ITrackedSpanStore spanStore) {
		if (this.spanStore == spanStore) this.spanStore = null;
	}

	protected void bindConfiguration(final IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(final IConfiguration configuration) {
		if(this.configuration == configuration) this.configuration = null;
	}

	protected void bindLogService(final LogService logService) {
		this.logService = logService;
	}

	/**
	 * With no log service, errors caught in startSpan, endSpan and the listener loops go unlogged.
	 */
	protected void unbindLogService(final LogService logService) {
		if(this.logService == logService) this.logService = null;
	}

	protected void bindTransit(final ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(final ITransit transit) {
		if(this.transit == transit) this.transit = null;
	}

	protected void bindVersion(final IVersion version) {
		this.version = version;
	}

	protected void unbindVersion(final IVersion version) {
		if(this.version == version) this.version = null;
	}

	protected void bindScheduler(final IScheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected void unbindScheduler(final IScheduler scheduler) {
		if(this.scheduler == scheduler) this.scheduler = null;
	}

	protected void bindObfuscator(final IObfuscator obfuscator) {
		this.obfuscator = obfuscator;
	}

	protected void unbindObfuscator(final IObfuscator obfuscator) {
		if(this.obfuscator == obfuscator) this.obfuscator = null;
	}

	protected void bindContextStore(final IContextStore contextStore) {
		this.contextStore = contextStore;
	}

	protected void unbindContextStore(final IContextStore contextStore) {
		if(this.contextStore == contextStore) this.contextStore = null;
	}

	protected void bindSessionProvider(final ISessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}

	protected void unbindSessionProvider(final ISessionProvider sessionProvider) {
		if(this.sessionProvider == sessionProvider) this.sessionProvider = null;
	}

	protected void bindSdkProvider(final ISdkProvider sdkProvider) {
		this.sdkProvider = sdkProvider;
	}

	protected void unbindSdkProvider(final ISdkProvider sdkProvider) {
		if(this.sdkProvider == sdkProvider) this.sdkProvider = null;
	}

	protected void bindSpanShipper(final ISpanShipper spanShipper) {
		this.spanShipper = spanShipper;
	}

	/**
	 * With no shipper, sampled spans still end but are not added for export.
	 */
	protected void unbindSpanShipper(final ISpanShipper spanShipper) {
		if(this.spanShipper == spanShipper) this.spanShipper = null;
	}

	protected void bindLicense(final ILicense license) {
		this.license = license;
	}

	protected void unbindLicense(final ILicense license) {
		if(this.license == license) this.license = null;
	}
}
