package com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.Base64Coder;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.Span;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.xerial.snappy.Snappy;

/**
 * Class representing the span shipper.
 * <p>
 * This class is responsible for the queuing of spans into a {@link java.util.Queue} for shipping. The {@link java.util.Queue}
 * will be cleared at {@link #TRACE_SHIP_RATE} interval and the batched spans shipped.
 * <p>
 * This class is also responsible for the creation of the request along with authentication mechanisms and checking for success.
 * <p>
 * If the request and response from this process are both successful, then the batch is considered to be sent successfully.
 *
 * @see #add(BaseTransaction)
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITelemetryShipper.class)
public class SpanShipper implements ISpanShipper, ITelemetryShipper {

    // Flag to turn off the Trace data capture in FR
    public static final boolean TRACE_ENABLED = System.getProperty("frnopointcuts") == null && (
            System.getProperty("frmanagementjarinsystemclassloader") != null || System.getProperty("frnomanagementjarinbootstrapclassloader") == null)
            && Boolean.parseBoolean(
            System.getProperty("fr.observability.trace.enabled", "true"));

    /**
     * System property <code>fr.observability.trace.endpoint</code>, falling back to <code>fr.cloud.endpoint</code>.
     * <p>
     * If not set in the system property then the default will be <code>$FR_CLOUD_SERVER/traces/v1/</code>
     * <p>
     * Specific endpoint url to ship traces to.
     * <p>
     * <i>example:</i><code>https://example.com/api/v1/traces</code>
     */
    private static final String TRACE_ENDPOINT = System.getProperty("fr.observability.trace.endpoint",
            System.getProperty("fr.cloud.endpoint", "https://api.fusionreactor.io") + "/traces/v1/");

    /**
     * System property <code>fr.observability.trace.ship.rate</code> with default <code>5000</code>
     * <p>
     * The rate at which to ship the spans.
     * <p>
     * Ships will be sent after this number of ms pass
     */
    private static final int TRACE_SHIP_RATE = Integer.getInteger("fr.observability.trace.ship.rate", 5000);

    /**
     * System property <code>fr.observability.trace.shipper.store.size</code> with default <code>2048</code>
     * <p>
     * The size of the store for the span shipper
     */
    private static final int SPAN_QUEUE_SIZE = Integer.getInteger("fr.observability.trace.shipper.store.size", 2048);

    /**
     * System property <code>fr.observability.trace.retry.queue.size</code> with default <code>256</code>
     * <p>
     * The number of failed requests to buffer in retry queue (successive batches)
     */
    private static final int SPAN_RETRY_QUEUE_SIZE = Math.max(1,
            Integer.getInteger("fr.observability.trace.retry.queue.size", 256));

    /**
     * System property <code>fr.observability.trace.compression</code> with <code>gzip</code> when
     * <code>fusionreactor</code> or <code>intergral</code> not in endpoint,
     * <code>snappy</code > otherwise.
     * <p>
     * System property <code>fr.observability.trace.compression</code> mapped to one of <code>gzip</code>, <code>snappy</code> or <code>none</code>
     * signalling that compression type the shipping request should use. Exception being default is <code>snappy</code> if endpoint contains either
     * <code>fusionreactor</code> or <code>intergral</code>.
     * <p>
     * If the value is neither <code>gzip</code> nor <code>snappy</code> then no compression will be used
     */
    private static final String TRACE_COMPRESSION = !TRACE_ENDPOINT.contains("fusionreactor") && !TRACE_ENDPOINT.contains("intergral") ? System.getProperty(
            "fr.observability.trace.compression", "gzip") : "snappy";


    /**
     * OSGi service providing the HTTP client wrapper
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IHttpFetcherService httpService;
    /**
     * Volatile because OSGi bind and unbind calls can run on other threads than the push task.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ISessionProvider sessionProvider;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILicense license;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScheduler scheduler;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;

    /**
     * This class prevents memory leak while iterating through transactions and exporting to
     * ProtoBuf message.
     *
     * When {@link CircularFifoQueue#remove} is invoked on an element, we clear the span data
     * of the removed transaction. Otherwise garbage collector cannot free unnecessary memory while
     * iterating through the queue.
     */
    public static class TransactionQueue extends CircularFifoQueue<BaseTransaction> {

        /**
         * Capacity is SPAN_QUEUE_SIZE. When it is full, the oldest transaction is evicted.
         */
        public TransactionQueue(int size) {
            super(size);
        }

        /**
         * Adding to a full queue evicts the oldest transaction through remove(), so each dropped
         * transaction has its span data cleared here. A plain clear() does not pass through this
         * method.
         */
        @Override
        public BaseTransaction remove() {
            // Removing from an empty queue throws rather than returning null, so element is never
            // null when its span data is cleared.
            BaseTransaction element = super.remove();
            element._setSpanData(null);
            return element;
        }
    }


    /**
     * This {@link Queue} is where we store the collected transactions for shipping
     */
    private final Queue<BaseTransaction> transactions = new TransactionQueue(SPAN_QUEUE_SIZE);

    /**
     * Lock to ensure thread safety on unsampledIttSpans field
     */
    private final Object ittLock = new Object();

    /**
     * Temporary holder for the unsampled ITT trace batch lifetime
     */
    private List<Span> unsampledIttSpans;

    /**
     * The Scheduled task representing the push operation
     */
    private IScheduledTask pushTask;

    /**
     * Boolean indicating if the Shipper is shutting down
     */
    private boolean closed = false;

    /**
     * Time in ms until which no requests are sent
     */
    private long backoff = 0;

    /**
     * Whether span shipping is in retry mode. i.e. unable to ship.
     */
    private boolean isInRetryMode = false;

    /**
     * Stats holding the result of the last request.
     */
    private RequestResultHolder requestResultHolder = RequestResultHolder.init();

    /**
     * The Retry queue
     */
    private final Queue<IHttpRequest> retryQueue = new CircularFifoQueue<>(SPAN_RETRY_QUEUE_SIZE);

    /**
     * The headers for the request
     */
    private Map<String, String> requestHeaders;

    /**
     * The user for basic auth
     */
    private final String basicAuthUser = System.getProperty("fr.observability.trace.shipper.basicauth.user");
    /**
     * The password for basic auth
     */
    private final String basicAuthPassword = System.getProperty("fr.observability.trace.shipper.basicauth.password");

    /**
     * Set only when activate passes the enable check.
     */
    private ServiceRegistration<ISpanShipper> iSpanShipperServiceRegistration;

    /**
     * The OSGi activate method, invoked when the component starts.
     * <p>
     * This method registers the {@link ISpanShipper} service and schedules the push task.
     *
     * @param ctx the OSGi context
     */
    protected void activate(ComponentContext ctx) {

        // if disabled then don't do anything
        if (!TRACE_ENABLED || Boolean.getBoolean("fr.observability.trace.is_test_suite")) {
            // When disabled, or when running as a test suite, no service is registered and no push
            // task is scheduled, so nothing is ever shipped.
            return;
        }
        iSpanShipperServiceRegistration = ctx.getBundleContext().registerService(ISpanShipper.class, this, null);

        // Headers are read once at activation. Later changes to the property have no effect until
        // reactivation.
        requestHeaders = getRequestHeaders();

        // Runs first with no initial delay, then waits TRACE_SHIP_RATE ms after each run finishes.
        pushTask = scheduler.scheduleWithFixedDelay(() -> {
            try {
                // The retry queue is drained before the new batch is built, so older failed
                // batches are attempted before the batch collected during this interval.
                processRetryQueue();
                List<BaseTransaction> copy = null;
                // This unsynchronized isEmpty is only a cheap pre-check. A transaction added after
                // it is picked up on the next run.
                if (!transactions.isEmpty()) {
                    synchronized (transactions) {
                        // Copy and clear happen under the same lock as add(), so no transaction
                        // can be added between them and lost.
                        copy = new ArrayList<>(transactions);
                        transactions.clear();
                    }
                }

                List<Span> spansCopy = null;
                // Same pattern as above for the ITT spans. The list is detached so the next
                // add(List) starts a new batch.
                if (unsampledIttSpans != null) {
                    synchronized (ittLock) {
                        spansCopy = new ArrayList<>(unsampledIttSpans);
                        unsampledIttSpans = null;
                    }
                }

                // A null list means nothing was collected from that source. The converter is given
                // both lists even when one of them is null.
                if (copy != null || spansCopy != null) {
                    List<ResourceSpans> proto = ProtobufSpanConverter.convertTransactions(copy, spansCopy, logService);

                    ExportTraceServiceRequest exportRequest = ExportTraceServiceRequest.newBuilder()
                            .addAllResourceSpans(proto).build();

                    push(exportRequest);
                }
            } catch (Throwable e) {
                // The field is read once into a local because an unbind can set it to null at any
                // moment.
                final LogService logService = this.logService;
                if (logService != null) {
                    logService.log(LogService.LOG_ERROR, "error shipping spans", e);
                }
            }
        }, 0, TRACE_SHIP_RATE);

    }

    /**
     * The OSGi deactivate method, invoked when the component stops.
     * <p>
     * This method unregisters the {@link ISpanShipper} service if it was registered and cancels the push task, which
     * the next activate schedules again.
     *
     * @param ctx the OSGi context
     */
    protected void deactivate(ComponentContext ctx) {
        // The registration stays null when activate returned early, so there is nothing to
        // unregister.
        if (iSpanShipperServiceRegistration != null) {
            iSpanShipperServiceRegistration.unregister();
        }
        close();
    }

    /**
     * Add a completed Transaction to the queue
     * <p>
     * This method will add the transaction to the {@link #transactions} queue.
     * <p>
     * If the {@link #transactions} queue is at capacity then the head of the queue will be removed
     *
     * @param transaction the completed transaction
     */
    @Override
    public void add(final BaseTransaction transaction) {
        // Once closed is set, transactions are dropped instead of queued.
        if (!TRACE_ENABLED || closed) {
            return;
        }
        synchronized (transactions) {
            transactions.add(transaction);
        }
    }

    @Override
    public void add(List<Span> incoming) {
        synchronized (ittLock) {
            // This replaces any list not yet shipped rather than appending to it. If it is called
            // twice within one ship interval, only the latest list is sent.
            unsampledIttSpans = incoming;
        }
    }

    /**
     * Close the shipper.
     * <p>
     * This should cancel {@link #pushTask}
     */
    @Override
    public void close() {
        // pushTask is null when activate returned early.
        if (pushTask != null) {
            pushTask.cancel();
        }
    }

    /**
     * Push a series of spans to the endpoint.
     * <p>
     * Take the given export request and serialize it to a protobuf byte array. If compression is enabled the byte
     * array will be compressed with snappy or gzip.
     * <p>
     * If {@link #basicAuthUser} or {@link #basicAuthPassword} has been set, then it will be used for basic auth.
     *
     * @param exportRequest the span to push to the endpoint
     */
    public void push(ExportTraceServiceRequest exportRequest) {
        // Each service is read once into a local so that a concurrent unbind cannot null it
        // partway through the push.
        final IHttpFetcherService httpService = this.httpService;
        final ISessionProvider sessionProvider = this.sessionProvider;
        final ILicense license = this.license;
        if (httpService == null || sessionProvider == null || license == null) {
            logError("OSGi service unavailable", null,
                    "IHttpFetcherService=" + httpService,
                    "ISessionProvider=" + sessionProvider,
                    "ILicense=" + license);
            return;
        }

        // When no basic auth properties are set, the user is the session id and the password is
        // the license key.
        final String username = basicAuthUser != null ? basicAuthUser : sessionProvider.getSessionId();
        final String password = basicAuthPassword != null ? basicAuthPassword : license.getLicenseKey();
        IHttpRequest request;

        try {
            IHttpRequestBuilder requestBuilder;
            // Any value other than "snappy" or "gzip" sends the raw protobuf with no compression
            // or encoding header.
            if (TRACE_COMPRESSION.equals("snappy")) {
                byte[] compressedBody = Snappy.compress(exportRequest.toByteArray());

                requestBuilder = httpService.builder(TRACE_ENDPOINT)
                        .withHeader("Authorization", "Basic " + Base64Coder.encodeString(username + ":" + password))
                        .withHeaders(requestHeaders != null ? requestHeaders : Collections.emptyMap())
                        .withMethod(IHttpRequestBuilder.Method.POST)
                        .withCompression()
                        .withEncoding("snappy")
                        .withEntity(compressedBody)
                        .withContentType("application/x-protobuf");
            } else if (TRACE_COMPRESSION.equals("gzip")) {
                byte[] compressedBody = FileUtils.gzipCompress(exportRequest.toByteArray());

                requestBuilder = httpService.builder(TRACE_ENDPOINT)
                        .withHeader("Authorization", "Basic " + Base64Coder.encodeString(username + ":" + password))
                        .withHeaders(requestHeaders != null ? requestHeaders : Collections.emptyMap())
                        .withMethod(IHttpRequestBuilder.Method.POST)
                        .withCompression()
                        .withEncoding("gzip")
                        .withEntity(compressedBody)
                        .withContentType("application/x-protobuf");
            } else {
                byte[] body = exportRequest.toByteArray();

                requestBuilder = httpService.builder(TRACE_ENDPOINT)
                        .withHeader("Authorization", "Basic " + Base64Coder.encodeString(username + ":" + password))
                        .withHeaders(requestHeaders != null ? requestHeaders : Collections.emptyMap())
                        .withMethod(IHttpRequestBuilder.Method.POST)
                        .withEntity(body)
                        .withContentType("application/x-protobuf");
            }

            // The proxy is used only when the fr.http.proxy.enabled configuration value is true.
            // It defaults to false.
            if (configuration.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
                requestBuilder.enableProxy();
            }

            request = requestBuilder.build();

        } catch (IOException e) {
            if (e instanceof MalformedURLException) {
                // The endpoint is a static final value, so a malformed URL cannot recover. From
                // now on add() stops queuing and isEnabled() reports false.
                closed = true;
            }
            logError("unable to generate request", e);
            return;
        }

        // During backoff no request is sent. The retry queue is a bounded circular FIFO of
        // SPAN_RETRY_QUEUE_SIZE, so once it is full each new request pushes out the oldest one.
        if (System.currentTimeMillis() < backoff) {
            // We're in backoff so no point in trying to send data. Just add the current
            // request onto the end of the retry queue in the hope it can be processed
            // later when the backoff period expires. The oldest requests will naturally
            // get pushed out of the queue by new requests if we go on long enough.
            isInRetryMode = true;
            retryQueue.offer(request);
            return;
        }

        // New requests are sent directly only when nothing is waiting to be retried. Otherwise
        // they join the end of the retry queue, so batches still go out oldest first.
        if (retryQueue.isEmpty()) {
            // The entity is the byte array given to withEntity, so the recorded size is the size
            // after compression, not the raw protobuf size.
            int lastRequestEntitySize = ((byte[]) request.entity()).length;
            try (IHttpResponse response = httpService.execute(request)) {
                final int status = response.statusCode();
                if (!isResponseStatusInErrorState(status)) {
                    // Yay, the request worked fine so update the stats in the
                    // request result holder which will then be used in the status
                    // page rendering
                    requestResultHolder.update(true, status, lastRequestEntitySize);
                } else {
                    requestResultHolder.update(false, status, lastRequestEntitySize);
                    // OK, the batch failed to be sent. We may be able to recover it
                    // later so add the current request onto the end of the retry
                    // queue (as long as it's not a bad request ie
                    // 4xx (apart from 429 (rate limit))
                    // or 404 (not found). Then enter
                    // 'retry mode', i.e. mark the isInRetryMode flag, which is
                    // read by the agent status page renderer.
                    if (!isResponseBadUserRequest(status)) {
                        // 5xx, 404, 429 and other non-2xx codes outside 400-499 are kept for
                        // retry. A 5 second backoff is also started.
                        retryQueue.offer(request);
                        isInRetryMode = true;
                        logError("batch failed - will retry", null, "status=" + status);
                        backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
                    } else {
                        logService.log(LogService.LOG_INFO,
                                "batch failed - bad request received. Response code: " + status
                                        + ". Will not retry.");
                    }

                }
            } catch (HttpException | IOException e) {
                // Something went wrong. Just update the stats in the request result
                // holder which are used by the FR agent status page rendering.
                requestResultHolder.update(false, e, lastRequestEntitySize);
                // Any connection or I/O failure is treated as retryable, so the request is queued
                // and backoff starts just as it does for an error status.
                isInRetryMode = true;

                // And we need to add this request onto the end of the retry queue
                // so that it can hopefully go again later.
                // This will possibly push an old request out of the end of the
                // queue if the FIFO queue is full. Also start the backoff
                // period.
                retryQueue.offer(request);
                logError("error performing request", e);
                backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
            }
        } else {
            // Requests already wait in the queue, so this one is appended and sent by
            // processRetryQueue on a later run.
            retryQueue.offer(request);
        }
    }

    /**
     * Params are appended space-separated. For example, msg "x" with "status=503" logs:
     * error="cannot ship spans" msg="x" status=503.
     */
    private void logError(String msg, Throwable t, String... params) {
        final LogService logService = this.logService;
        if (logService != null) {
            StringBuilder sb = new StringBuilder("error=\"cannot ship spans\" msg=\"" + msg + "\"");
            for (String param : params) {
                sb.append(" ").append(param);
            }
            logService.log(LogService.LOG_ERROR, sb.toString(), t);
        }
    }

    /**
     * This method tries to resend any failed batches if we have a retry queue
     * available and it has any items.
     * <p>
     * Requests are sent oldest first. Successful requests and bad user requests
     * are removed from the queue.
     * <p>
     * If we hit a retryable failure then we give up and start the backoff period
     * since it's possible that the endpoint is down. This saves us trying to
     * repeatedly reconnect each time we try to send to the server.
     */
    private void processRetryQueue() {
        // The value stays -1 when the failure happens before any request size is read.
        int lastRequestEntitySize = -1;
        try {
            if (System.currentTimeMillis() < backoff) {
                return;
            }

            final LogService logService = this.logService;
            final IHttpFetcherService httpService = this.httpService;
            if (!retryQueue.isEmpty()) {
                logService.log(LogService.LOG_DEBUG, String.format("Retry queue has %d elements", retryQueue.size()));
            }
            while (!retryQueue.isEmpty()) {
                // The head is only peeked. It stays queued if the send fails or throws, and is
                // polled only after a success or a bad-request response.
                IHttpRequest earliestRequest = retryQueue.peek();
                lastRequestEntitySize = ((byte[]) earliestRequest.entity()).length;

                try (IHttpResponse response = httpService.execute(earliestRequest)) {
                    final int status = response.statusCode();
                    if (isResponseStatusInErrorState(status)) {
                        // record the failure for the status page
                        requestResultHolder.update(false, status, lastRequestEntitySize);
                        if (!isResponseBadUserRequest(status)) {
                            // status in error, but might work later, so keep
                            // the request and start the backoff period
                            logError("Retry batch failed - will retry", null, "Response Code: " + status);
                            backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
                            // Stops at the first retryable failure and leaves this request and all
                            // later ones queued. The 5 second backoff then makes the next
                            // scheduled run return at once until it expires.
                            return;
                        }
                        // a bad user request will never succeed, so drop it
                        logService.log(LogService.LOG_ERROR, "Retry batch failed - bad request received. Response code: "
                                + status
                                + ". Will not retry.");
                        retryQueue.poll();
                    } else {
                        // The request worked fine so update the stats in the
                        // request result holder which will then be used in the
                        // status page rendering
                        requestResultHolder.update(true, status, lastRequestEntitySize);
                        retryQueue.poll();
                    }
                }

                // Retry mode is only cleared here, once the queue has been fully drained.
                if (retryQueue.isEmpty()) {
                    isInRetryMode = false;
                    logService.log(LogService.LOG_DEBUG, "Retry queue has been emptied.");
                }
            }
        } catch (HttpException e) {
            requestResultHolder.update(false, e, lastRequestEntitySize);
            logError("Could not connect to host", e, "Host:", retryQueue.peek().url().toString());
            // The failed request is still at the head because it was only peeked, so it is retried
            // first after the backoff.
            backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        } catch (Exception e) {
            logError("Retry batch resulted in an unexpected error", e);
            // Increase backoff time
            backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        }
    }

    /**
     * A status code is in 'error' state if is less than 200 or
     * greater than 299.
     *
     * @param status http status code
     * @return true if the status code indicates an error state, false otherwise
     */
    private boolean isResponseStatusInErrorState(int status) {
        // For example, 200 and 204 succeed, while 199 and 302 count as errors.
        return status < 200 || status > 299;
    }

    /**
     * A status code is 'bad user request' if it is greater than 399 and less than 500
     * apart from 404 (not found) and 429 (rate limit) which refer to
     * situations
     * which might work later
     *
     * @param status status code
     * @return true if the status code indicates a bad user request
     */
    private boolean isResponseBadUserRequest(int status) {
        // For example, 400, 401 and 413 are dropped. 404, 429 and 5xx are kept for retry.
        return status > 399 && status < 500 && status != 404 && status != 429;
    }

    /**
     * Parse the request headers from a comma separated list of name,value pairs
     *
     * @return Map of headers, or null if the property is not set
     */
    private Map<String, String> getRequestHeaders() {
        String headersString = System.getProperty("fr.observability.trace.shipper.headers");
        if (headersString == null) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String[] headersList = headersString.split(",");
        for (int i = 0; i < headersList.length; i = i + 2) {
            // A trailing name with no value gets an empty string. For example, "a,1,b" gives {a=1,
            // b=""}. A LinkedHashMap keeps the configured order.
            if (i == (headersList.length - 1)) {
                headers.put(headersList[i], "");
            } else {
                headers.put(headersList[i], headersList[i + 1]);
            }
        }
        return headers;
    }

    @Override
    public boolean isEnabled() {
        return TRACE_ENABLED && !closed;
    }

    @Override
    public String getEndpoint() {
        return TRACE_ENDPOINT;
    }

    @Override
    public int getRequestQueueSize() {
        return retryQueue.size();
    }

    public boolean isInRetryMode() {
        return isInRetryMode;
    }

    @Override
    public long getCollectRate() {
        return -1L;
    }

    @Override
    public long getShipRate() {
        return TRACE_SHIP_RATE;
    }

    @Override
    public String getCompression() {
        return TRACE_COMPRESSION;
    }

    @Override
    public int getStatusPagePriority() {
        return 2;
    }

    @Override
    public RequestResultHolder getRequestResultHolder() {
        return requestResultHolder;
    }

    public long getEmbargo() {
        return -1L;
    }

    /*** -------- OSGi related bind/unbind methods below -------- ***/

    protected void bindHttpService(IHttpFetcherService httpService) {
        this.httpService = httpService;
    }

    protected void unbindHttpService(IHttpFetcherService httpService) {
        // The field is cleared only if it still holds this exact instance. A replacement bound
        // before the old one was unbound is kept.
        if (this.httpService == httpService) {
            this.httpService = null;
        }
    }

    protected void bindSessionProvider(ISessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    protected void unbindSessionProvider(ISessionProvider sessionProvider) {
        if (this.sessionProvider == sessionProvider) {
            this.sessionProvider = null;
        }
    }

    protected void bindLicense(ILicense license) {
        this.license = license;
    }

    protected void unbindLicense(ILicense license) {
        if (this.license == license) {
            this.license = null;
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

    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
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
}
