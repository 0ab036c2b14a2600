package com.valbevan.fusionreactor.plugin.observability.trace.internal;

import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.OtlpHttpSpanExporter;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.ISpanShipper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper.SpanShipper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TraceAPIWrapper;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.impl.TraceInjector;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.store.ITrackedSpanStore;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;
import io.opentelemetry.semconv.trace.attributes.SemanticAttributes;

import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.Management;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Trace any transactions recorded in Transit
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ITransactionOpenedListener.class, ITransactionClosedListener.class, ITransactionErrorListener.class})
public class TransactionTracer implements ITransactionOpenedListener, ITransactionClosedListener, ITransactionErrorListener {
  /**
   * Shipper that sends the spans to the FusionReactor server process
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile ISpanShipper shipper;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile ITraceAPI tracesAPI;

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

  // Read once at class load. A value that is not a number throws here and the class fails to load.
  // The default 0.05 samples about 1 trace id in 20.
  private static final double SAMPLING_RATIO;
  static {
    // default to 5%
    SAMPLING_RATIO = Double.parseDouble(System.getProperty("fr.observability.trace.sampling.ratio",
      "0.05"));
  }

  private static final Set<String> CLIENT_FLAVOURS = new HashSet<>();
  private static final Set<String> SERVER_FLAVOURS = new HashSet<>();
  private static final Set<String> DB_FLAVOURS = new HashSet<>();

  static {
    CLIENT_FLAVOURS.add("HTTPCLIENT");
    CLIENT_FLAVOURS.add("OKHTTP");
    CLIENT_FLAVOURS.add("CFHTTP");

    SERVER_FLAVOURS.add("WEBREQUEST");
    SERVER_FLAVOURS.add("MICRONAUT");
    SERVER_FLAVOURS.add("SPRING");

    DB_FLAVOURS.add("JDBC");
  }

  // Filled by the TraceInjector through contextThreadLocal::set and read by hasOpened on the same
  // thread. This is how an extracted incoming context reaches the transaction span.
  private final ThreadLocal<Context> contextThreadLocal = new ThreadLocal<>();

  private SdkTracerProvider tracerProvider;

  private Tracer cachedTracer;

  protected void activate(ComponentContext context) {
    // When tracing is disabled nothing is registered with Management and tracerProvider stays
    // null. The listener methods return early on the same flag.
    if (!SpanShipper.TRACE_ENABLED) {
      // tracing not enabled. don't enable any traces
      return;
    }

    OtlpHttpSpanExporter fusionreactorExporter = new OtlpHttpSpanExporter(shipper, logService);
    logService.log(LogService.LOG_INFO, "Created FusionReactor exporter");

    // Each ended span is handed to the exporter at once, without batching.
    SpanProcessor fusionReactorProcessor = SimpleSpanProcessor.create(fusionreactorExporter);

    Resource resource = FusionReactorResource.create(configuration, serverLookup, logService);

    SdkTracerProviderBuilder tracerProviderBuilder = SdkTracerProvider.builder()
      // Create a Resource using FusionReactorResource
      .setResource(resource)
      // Create a sampler that follows a parent's decision and samples a root based on SAMPLING_RATIO
      .setSampler(Sampler.parentBased(Sampler.traceIdRatioBased(SAMPLING_RATIO)))

      // Add FusionReactor exporter to send data to configured server
      .addSpanProcessor(fusionReactorProcessor);

    logService.log(LogService.LOG_INFO,
      "Registered exporter " + fusionreactorExporter.getClass().getSimpleName() + " with service name " + resource.getAttributes().get(ResourceAttributes.SERVICE_NAME));

    tracerProvider = tracerProviderBuilder.build();

    OpenTelemetrySdk sdk = OpenTelemetrySdk.builder()
      .setTracerProvider(tracerProvider)

      .setPropagators(
        ContextPropagators.create(
          W3CTraceContextPropagator.getInstance()
        )
      ).build();

    logService.log(LogService.LOG_INFO, "Built SDK " + sdk);

    TraceAPIWrapper apiWrapper = new TraceAPIWrapper(tracesAPI);
    Management.setTracesAPIWrapper(apiWrapper);

    logService.log(LogService.LOG_INFO, "Set TraceAPIWrapper " + apiWrapper);

    // The injector receives the thread local's setter so it can hand extracted contexts to
    // hasOpened.
    TraceInjector injector = new TraceInjector(sdk, contextThreadLocal::set);
    Management.setTraceInjector(injector);

    logService.log(LogService.LOG_INFO, "Set TraceInjector " + injector);
  }

  protected void deactivate(ComponentContext context) {
    Management.setTracesAPIWrapper(null);
    // The injector is reset to a no-op, while the traces API wrapper is cleared to null.
    Management.setTraceInjector(new ITraceInjector.NoopTraceInjector());
  }

  /**
   * Capture the transaction start within our {@link SdkTracerProvider}
   * meaning any spans created during the transaction will be children of this transaction span
   *
   * @param t The transaction that was opened
   */
  @Override
  public void hasOpened(BaseTransaction t) {
    if (!SpanShipper.TRACE_ENABLED) {
      return;
    }

    String spanName = t.getFlavor();
    // A transaction without a flavor gets no span, and hasClosed then finds nothing in the store
    // for it.
    if (spanName == null) return;

    // capture the actual transaction start within this sdk span
    SpanBuilder spanBuilder = getTracer().spanBuilder(spanName);

    // define the correct kind for this span
    String uFlavour = spanName.toUpperCase(Locale.ROOT);
    // DB transactions are outbound calls, so they share the CLIENT kind. Flavours in no set keep
    // the builder's default INTERNAL kind.
    if (CLIENT_FLAVOURS.contains(uFlavour) || DB_FLAVOURS.contains(uFlavour)) {
      spanBuilder.setSpanKind(SpanKind.CLIENT);
    } else if (SERVER_FLAVOURS.contains(uFlavour)) {
      spanBuilder.setSpanKind(SpanKind.SERVER);
    }

    // check for any extracted span context within this thread - this will be the parent context
    Context extracted = contextThreadLocal.get();
    if (extracted != null) {
      // a valid extracted context exists within the context thread local - capture so it can be cleaned up later
      if (Span.fromContext(extracted).getSpanContext().isValid()) {
        // The extracted context is made current before startSpan so the new span takes it as
        // parent. Its scope is kept on the transaction under "__extracted_scope", the key
        // hasClosed reads back.
        Scope scope = extracted.makeCurrent();
        t.setInternalProperty("__extracted_scope", scope);

        // clear the thread local state
        contextThreadLocal.remove();
      }
    }

    // start the sdk span
    Span span = spanBuilder.startSpan();

    SpanContext spanContext = span.getSpanContext();

    String traceId = spanContext.getTraceId();
    String spanId = spanContext.getSpanId();

    // The ids are always recorded. Only their visibility depends on sampling.
    if (spanContext.isSampled()) {
      t.setPropertyUnsafe("traceID", traceId);
      t.setPropertyUnsafe("spanID", spanId);
    } else {
      // if the span was NOT sampled - we will still add the trace properties to the txn - as internal properties
      // this way any downstream systems still get the trace metadata - but the UI knows this was not sampled
      // and does not display the link
      t.setInternalProperty("traceID", traceId);
      t.setInternalProperty("spanID", spanId);
    }

    // Spans started on this thread while the scope is open become children of this span. The scope
    // is stored with the span and ended with it in hasClosed.
    Scope scope = span.makeCurrent();

    // Local copies of the volatile references keep an unbind between the null check and the use
    // from causing a NullPointerException.
    IConfiguration configuration = this.configuration;
    if (configuration != null) {
      String hostname = configuration.getStringValueOrDefault("email.hostname", null);
      if (hostname != null) {
        span.setAttribute("instance_name", hostname);
      }

      String name = configuration.getStringValueOrDefault("name", null);
      if (name != null) {
        span.setAttribute("job", name);
      }
    }

    ITrackedSpanStore spanStore = this.spanStore;
    if (spanStore != null) {
      TrackedSpan storedSpan = new TrackedSpan(scope, span);
      // Keyed by the full transaction id, the same key hasClosed and setTrappedThrowable use to
      // find the span.
      spanStore.storeAndSetActive(t.getFullTransactionId(), storedSpan);
    }
  }


  /**
   * Capture the {@link BaseTransaction} close and map any available attributes to the sdk span.
   * End the sdk span - exporter wil then handle actual delivery to upstream systems
   *
   * @param t The {@link BaseTransaction} instance that was closed
   */
  @Override
  public void hasClosed(BaseTransaction t) {
    if (!SpanShipper.TRACE_ENABLED) {
      return;
    }

    // Local copy so an unbind during this call cannot null the store after the check.
    ITrackedSpanStore spanStore = this.spanStore;
    if (spanStore == null) {
      // no spans are being stored
      return;
    }

    // get the span from the store. if the span was removed - return
    TrackedSpan trackedSpan = spanStore.removeAndClearActive(t.getFullTransactionId());
    if (trackedSpan == null) {
      return;
    }

    Span span = trackedSpan.getSpan();
    if (span != null) {
      try {
        String spanName = t.getFlavor();
        // map the base transaction fields
        span.setAttribute("txnId", t.getFullTransactionId());
        span.setAttribute("description", t.getDescription());
        span.setAttribute("subFlavour", t.getSubFlavour());

        ITransit transit = this.transit;
        if (transit != null) {
          span.setAttribute("app_name", transit.getApplicationNamingService().getDefaultApplicationName().getName());
        }

        // process the span based on flavour
        String uFlavour = spanName.toUpperCase(Locale.ROOT);
        if (CLIENT_FLAVOURS.contains(uFlavour)) {
          addHttpClient(span, t);
        } else if (SERVER_FLAVOURS.contains(uFlavour)) {
          addHttpServer(span, t);
        } else if (DB_FLAVOURS.contains(uFlavour)) {
          addDb(span, t);
        }

        // map any exception that might be trapped in the transaction.
        String spanStatus = "";
        Throwable trappedThrowable = t.getTrappedThrowable();
        if (trappedThrowable != null) {
          span.setAttribute("error", trappedThrowable.toString());
          spanStatus = trappedThrowable.getLocalizedMessage();
        }

        // The status code follows isInError alone. A trapped throwable only supplies the
        // description, which stays "" when there is none.
        StatusCode statusCode = t.isInError() ? StatusCode.ERROR : StatusCode.OK;
        span.setStatus(statusCode, spanStatus);
      } catch (Throwable e) {
        logService.log(LogService.LOG_ERROR, "Error setting span attributes", e);
      } finally {
        trackedSpan.end();
      }
    }

    // The extracted scope is closed only after the transaction span has ended, so scopes close in
    // the reverse of the order hasOpened opened them.
    Scope scope = (Scope) t.getInternalProperty("__extracted_scope");
    if (scope != null) {
      t.removeInternalProperty("__extracted_scope");
      scope.close();
    }
  }

  /**
   * Add any thrown exception to the captured exception for this transaction.
   *
   * @param t The transaction that was in error
   * @param throwable The exception that was associated with the transaction.
   * @param extra Any OTHER info that was provided by the agent.
   */
  public void setTrappedThrowable(BaseTransaction t, Throwable throwable, Object extra) {
    // get the tracked span by the transaction id
    TrackedSpan trackedSpan = spanStore.getByID(t.getFullTransactionId());
    // The span is looked up but left in the store, so hasClosed can still end it.
    if (trackedSpan == null) {
      return;
    }

    Span span = trackedSpan.getSpan();
    span.recordException(throwable);
  }

  private void addHttpClient(Span span, BaseTransaction t) {
    Thread currentThread = Thread.currentThread();
    span.setAttribute(SemanticAttributes.THREAD_ID, currentThread.getId());
    span.setAttribute(SemanticAttributes.THREAD_NAME, currentThread.getName());

    String url = (String) t.getPropertyUnsafe("Url");
    if (url != null) {
      span.setAttribute(SemanticAttributes.NET_PEER_NAME, url.replaceFirst("http.?://", "").split("[:/?#]")[0]);
      span.setAttribute(SemanticAttributes.HTTP_URL, url);
    }
    span.setAttribute(SemanticAttributes.HTTP_METHOD, t.getSubFlavour());
    Object statusCode = t.getPropertyUnsafe("StatusCode");
    // Only Integer status codes are recorded. Any other type is skipped.
    if (statusCode instanceof Integer) {
      span.setAttribute(SemanticAttributes.HTTP_STATUS_CODE, (Integer) statusCode); // requires a validation of the statusCode
    }
    span.setAttribute(SemanticAttributes.HTTP_FLAVOR, ""); // requires sniffing the HTTPlib used for the request op.
    span.setAttribute(SemanticAttributes.NET_TRANSPORT, "");
    // A non-String property throws ClassCastException here, which hasClosed catches and logs.
    span.setAttribute(SemanticAttributes.HTTP_USER_AGENT, (String) t.getPropertyUnsafe("http.user.agent"));
  }

  private void addHttpServer(Span span, BaseTransaction t) {
    span.setAttribute(SemanticAttributes.NET_PEER_IP, "");
    Object peerPort = t.getPropertyUnsafe("net.peer.port");
    if (peerPort instanceof Integer) {
      span.setAttribute(SemanticAttributes.NET_PEER_PORT, (Integer) peerPort);
    }
    span.setAttribute(SemanticAttributes.HTTP_CLIENT_IP, "");
    span.setAttribute(SemanticAttributes.HTTP_FLAVOR, ""); // requires sniffing the HTTPlib used for the request op.
    span.setAttribute(SemanticAttributes.HTTP_METHOD, "");
    Object statusCode = t.getPropertyUnsafe("StatusCode");
    if (statusCode instanceof Integer) {
      span.setAttribute(SemanticAttributes.HTTP_STATUS_CODE, (Integer) statusCode); // requires a validation of the statusCode
    }
    span.setAttribute(SemanticAttributes.HTTP_URL, "");
    span.setAttribute(SemanticAttributes.HTTP_USER_AGENT, "");
  }

  private void addDb(Span span, BaseTransaction t) {
    // A non-String "connection" property throws ClassCastException, caught and logged by
    // hasClosed.
    span.setAttribute(SemanticAttributes.DB_CONNECTION_STRING, (String) t.getPropertyUnsafe("connection"));
    span.setAttribute(SemanticAttributes.DB_NAME, "");
    span.setAttribute(SemanticAttributes.DB_STATEMENT, "");
    span.setAttribute(SemanticAttributes.DB_SYSTEM, "");
    span.setAttribute(SemanticAttributes.DB_USER, "");
  }

  private Tracer getTracer() {
    if (cachedTracer != null) {
      return cachedTracer;
    }

    // The noop tracer is never cached, so each call retries the real provider until one is
    // obtained.
    Tracer tracer = TracerProvider.noop().get("FusionReactor", "noop");
    IVersion version = this.version;
    if (version == null) {
      // if version is not available - we can use the noop
      return tracer;
    }

    try {
      // Example: version 1.2 with build string 34 gives tracer version "1.2.34".
      String tracerVersion = version.getVersion() + "." + version.getBuildString();
      // just in case the provider vanishes during run time.
      Tracer tracerTmp = tracerProvider.get(
        "FusionReactor",
        tracerVersion);

      // only cache if it does exist, otherwise we return the noop
      if (tracerTmp != null) {
        cachedTracer = tracerTmp;
        tracer = cachedTracer;
        LogService service = this.logService;
        if (service != null) {
          service.log(LogService.LOG_DEBUG, "Cached tracer " + "FusionReactor" + "." + tracerVersion);
        }
      }
    } catch (Throwable e) {
      LogService service = this.logService;
      if (service != null) {
        service.log(LogService.LOG_ERROR, "Failed to provide tracer", e);
      }
    }

    return tracer;
  }


  // *****************************************************************************************************************
  //                                            Dependency Wiring
  // *****************************************************************************************************************

  protected void bindShipper(ISpanShipper shipper) {
    this.shipper = shipper;
  }

  protected void unbindShipper(ISpanShipper shipper) {
    // Cleared only if it is the same instance, so unbinding an old reference after a newer bind
    // keeps the newer one.
    if (this.shipper == shipper) {
      this.shipper = null;
    }
  }

  protected void bindTracesAPI(ITraceAPI api) {
    this.tracesAPI = api;
  }

  protected void unbindTracesAPI(ITraceAPI api) {
    if (this.tracesAPI == api) {
      this.tracesAPI = null;
    }
  }

  protected void bindServerLookup(IServerLookup serverLookup) {
    this.serverLookup = serverLookup;
  }

  protected void unbindServerLookup(IServerLookup serverLookup) {
    if (this.serverLookup == serverLookup) {
      this.serverLookup = null;
    }
  }

  protected void bindSpanStore(ITrackedSpanStore spanStore) {
    this.spanStore = spanStore;
  }

  protected void unbindSpanStore(ITrackedSpanStore spanStore) {
    if (this.spanStore == spanStore) {
      this.spanStore = null;
    }
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindLogService(LogService logService) {
    this.logService = logService;
  }

  protected void unbindLogService(LogService logService) {
    if (this.logService == logService) {
      this.logService = null;
    }
  }

  protected void bindTransit(ITransit transit) {
    this.transit = transit;
  }

  protected void unbindTransit(ITransit transit) {
    if (this.transit == transit) {
      this.transit = null;
    }
  }

  protected void bindVersion(IVersion version) {
    this.version = version;
  }

  protected void unbindVersion(IVersion version) {
    if (this.version == version) {
      this.version = null;
    }
  }
}
