/*
 * Runs one scenario picked by the pipeline.scenario property, opening and closing transactions
 * through the agent's factory or its transit, then sleeps and exits. In the runtime scenario the
 * order of steps matters, since each EventAdmin post changes the settings that only transactions
 * opened after it see. The print helper writes one line per transaction with its span id, trace id
 * and sampled flag, and PipelineTest reads those lines alongside the spans the agent ships.
 */
package example.pipeline;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.Agent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes transactions through the agent's transaction factory, as instrumented code does, and
 * changes settings at run time through EventAdmin; scenario -Dpipeline.scenario.
 */
public class PipelineApp {

    public static void main(String[] args) throws Exception {
        // Any other value, attributes included, takes the default branch.
        switch (System.getProperty("pipeline.scenario")) {
            case "runtime":
                runtime();
                break;
            case "exclusions":
                exclusions();
                break;
            default:
                attributes();
        }
        // Lets the agent ship the closed spans before System.exit stops the JVM.
        Thread.sleep(1500);
        System.exit(0);
    }

    /** Started unsampled (ratio 0); the ratio, the messaging relation and the header names then change. */
    static void runtime() throws Exception {
        ITransaction master = open("Unsampled", true);
        ITransaction child = open("UnsampledChild", true);
        child.close();
        master.close();
        print("unsampled", master);
        print("unsampledChild", child);

        Map<String, String> carrier = new HashMap<>();
        carrier.put("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
        // The messaging relation is still the starting one here, so the test expects
        // ConsumerBefore to take no trace id from this carrier.
        Management.getTraceInjector().extractMessagingContext(carrier);
        ITransaction consumer = open("ConsumerBefore", true);
        consumer.close();
        print("consumerBefore", consumer);

        Map<String, Object> config = new HashMap<>();
        config.put("observability.trace.sampling.ratio", "1");
        config.put("observability.trace.propagation.messaging.type", "link");
        // Only transactions opened after this event are sampled and link to an extracted messaging
        // context.
        post("tracingConfigEvent", config);
        master = open("Sampled", true);
        open("SampledChild", true).close();
        master.close();

        // Extracted again so the Consumer transaction opened next has a context to link to.
        Management.getTraceInjector().extractMessagingContext(carrier);
        open("Consumer", true).close();

        // The property names the header and is set before the event, which itself carries no
        // properties; the test expects that header on the WebRequest span.
        System.setProperty("fr.observability.trace.attributes.request.headers", "X-Pipeline");
        post("transactionHeadersConfigEvent", new HashMap<>());
        ITransaction web = open("WebRequest", true);
        web.setProperty("Request/Header/X-Pipeline", "on");
        web.setProperty("Request/Method", "GET");
        // The test finds this subflavour as the client span's http.method.
        open("HttpClient", "POST", true).close();
        web.close();

        // ITT: at most fr.observability.trace.itt.txn.max per window
        ITransaction slow = open("Slow", true);
        // Held longer than the 400 ms longest threshold the test sets, so the test expects this
        // master flagged as slow.
        Thread.sleep(500);
        slow.close();
        ITransaction failing = open("Failing", true);
        failing.setTrappedThrowable(new IllegalStateException("failing on purpose"));
        failing.close();
        // A second erroring master, past the test's limit of two per window, so the test expects
        // it to get no reason.
        failing = open("FailingPastLimit", true);
        failing.setTrappedThrowable(new IllegalStateException());
        failing.close();

        ITransaction crowd = open("Crowd", true);
        // With the test's child limit of 2, two of these four children are flagged and counted as
        // culled on Crowd.
        for (int i = 0; i < 4; i++) {
            open("Member", true).close();
        }
        crowd.close();
    }

    /** Flavours excluded by the settings, in test-suite mode. */
    static void exclusions() {
        for (String flavour : new String[]{"Noise", "MongoDB", "CFHTTP", "Lonely", "Kept"}) {
            ITransaction t = open(flavour, true);
            t.close();
            print(flavour, t);
        }
        // a master while another master's span is current on the thread
        ITransaction outer = open("Outer", false);
        // Opened while Outer is open, so the test expects Lonely kept here, since its setting
        // rejects Lonely only as a master.
        ITransaction lonely = open("Lonely", true);
        lonely.close();
        outer.close();
        print("lonelyInContext", lonely);
        // the test suite's own uploads
        print("ownEndpoint", described("HttpClient", "http://127.0.0.1:1/v1/traces"));
        print("otherEndpoint", described("HttpClient", "http://127.0.0.1:1/v1/other"));
    }

    /** The resource and datapack attributes, the value length limit; the child is pushed out of a one-span queue. */
    static void attributes() {
        ITransaction web = open("WebRequest", true);
        web.setDescription("http://127.0.0.1/a/long/description");
        web.setProperty("Request/Header/X-From-Settings", "s");
        // Closed before WebRequest, so with the test's shipper queue of one span it is pushed out.
        ITransaction child = open("Evicted", true);
        child.close();
        web.close();
    }

    static ITransaction open(String flavour, boolean makeCurrent) {
        return open(flavour, null, makeCurrent);
    }

    static ITransaction open(String flavour, String subFlavour, boolean makeCurrent) {
        return Management.getTransactionFactory().createTransaction(flavour, subFlavour, makeCurrent);
    }

    /** A transaction whose description is known when it opens, closed at once. */
    static BaseTransaction described(String flavour, String description) {
        ITransit transit = AgentImplementationHook.getTransit();
        BaseTransaction t = transit.buildTransaction(null, flavour, transit.getActiveTransaction() == null);
        // Set before txnOpen so the description is known when the transaction opens; the test
        // expects the /v1/traces endpoint to get no span in test-suite mode while another path
        // does.
        t.setDescription(description);
        transit.txnOpen(t);
        transit.txnClose(t);
        return t;
    }

    static void print(String name, Object transaction) {
        // Takes a factory ITransaction, unwrapped to the agent's BaseTransaction, or a
        // BaseTransaction as described returns; a transaction left without a span prints
        // span=null.
        BaseTransaction t = (BaseTransaction) (transaction instanceof ITransaction ? ((ITransaction) transaction).unwrap() : transaction);
        System.out.println(name + " span=" + t.getSpanID() + " trace=" + t.getTraceID() + " sampled=" + t.isSampled());
    }

    /** Posts on the agent's EventAdmin, whose API classes are its bundle's. */
    static void post(String topic, Map<String, Object> properties) throws Exception {
        BundleContext context = Agent.getPluginHost().getBundleContext();
        ServiceReference<?> reference = context.getServiceReference("org.osgi.service.event.EventAdmin");
        // Loading both types through the bundle that provides the service gives the Event class
        // its EventAdmin accepts, so building and posting the event go through reflection.
        Class<?> eventType = reference.getBundle().loadClass("org.osgi.service.event.Event");
        Class<?> adminType = reference.getBundle().loadClass("org.osgi.service.event.EventAdmin");
        Object event = eventType.getConstructor(String.class, Map.class).newInstance(topic, properties);
        adminType.getMethod("postEvent", eventType).invoke(context.getService(reference), event);
        // delivery is asynchronous
        Thread.sleep(500);
    }
}
