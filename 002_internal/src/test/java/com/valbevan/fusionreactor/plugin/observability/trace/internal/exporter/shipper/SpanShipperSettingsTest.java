/*
 * Drives SpanShipper with one proxy that acts as the HTTP service, its request builder, request
 * and response, recording each call so the test can read what went onto the request. It checks
 * that the Authorization header is Basic auth of the session id and licence key, that the headers
 * property gives name-value pairs with a missing last value read as empty, and that deactivate
 * runs the cancel action returned by the scheduler.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.exporter.shipper;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.License;
import com.valbevan.fusionreactor.capi.license.SessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.Configuration;

import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the shipper's settings put on each request, seen by the HTTP service it is given.
 */
class SpanShipperSettingsTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        // Each method returns answer when its return type fits, otherwise null; passing one stub
        // as the answer of another nests them.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                answer != null && method.getReturnType().isInstance(answer) ? answer : null);
    }

    @Test
    void requestsCarryTheSessionAndLicenceKeyAsBasicAuthAndTheExtraHeadersAndDeactivateCancelsThePushTask() {
        // one stand-in for the service, its request builder, request and response; it keeps what it is given
        Map<String, Object> request = new HashMap<>();
        IHttpFetcherService http = (IHttpFetcherService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IHttpFetcherService.class, IHttpRequestBuilder.class, IHttpRequest.class, IHttpResponse.class},
                (proxy, method, args) -> {
                    // A call with two arguments is stored under its first argument, so a header
                    // name maps to its value; any other call is stored under its method name with
                    // its last argument.
                    request.put(args != null && args.length == 2 ? (String) args[0] : method.getName(), args == null ? null : args[args.length - 1]);
                    // entity gives an empty body and statusCode gives 200; other non-void calls
                    // return the proxy itself, so chained builder calls keep landing in this
                    // handler.
                    return method.getName().equals("entity") ? new byte[0] : method.getName().equals("statusCode") ? 200
                            : method.getReturnType() == void.class ? null : proxy;
                });
        Properties settings = new Properties();
        settings.setProperty("license.key", "KEY-1");
        Configuration configuration = new Configuration(settings);
        SessionProvider session = new SessionProvider(configuration);

        // The value is read in pairs: "X-Tenant,t1,X-Empty" gives X-Tenant=t1 and X-Empty with an
        // empty value.
        System.setProperty("fr.observability.trace.shipper.headers", "X-Tenant,t1,X-Empty");
        SpanShipper shipper = new SpanShipper();
        boolean[] cancelled = {false};
        // The property is cleared in finally so later tests never see it, even if binding or
        // activation throws.
        try {
            shipper.bindHttpService(http);
            shipper.bindSessionProvider(session);
            shipper.bindLicense(new License(configuration));
            shipper.bindLogService(stub(LogService.class, null));
            shipper.bindConfiguration(configuration);
            // The scheduler returns a cancel action that sets the flag, which deactivate is
            // expected to call.
            shipper.bindScheduler((task, initialDelay, delay) -> () -> cancelled[0] = true);
            // The ComponentContext stub returns a BundleContext stub from any getter typed
            // BundleContext.
            shipper.activate(stub(ComponentContext.class, stub(BundleContext.class, null)));
        } finally {
            System.clearProperty("fr.observability.trace.shipper.headers");
        }
        // An empty default request is enough, as only the request headers are checked.
        shipper.push(ExportTraceServiceRequest.getDefaultInstance());

        // With session id S the header is "Basic " followed by the Base64 of "S:KEY-1" in UTF-8.
        assertEquals("Basic " + Base64.getEncoder().encodeToString((session.getSessionId() + ":KEY-1").getBytes(StandardCharsets.UTF_8)),
                request.get("Authorization"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tenant", "t1");
        headers.put("X-Empty", "");
        assertEquals(headers, request.get("withHeaders"));

        shipper.deactivate(null);
        assertTrue(cancelled[0], "deactivate cancels the push task");
    }
}
