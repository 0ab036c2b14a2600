/*
 * Three tests, each launching PipelineApp with AgentRun under one scenario and a set of agent
 * system properties, then checking the lines the application printed and the spans the backend
 * received. The first follows run-time changes to sampling, messaging and headers, plus slow and
 * erroring masters and child limits. The second checks which flavours get no span. The third
 * starts its own TraceBackend to read the shipper's request details and the resource attributes.
 */
package example.pipeline;

import example.AgentRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.backend.TraceBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The span pipeline's rules from the agent's start.
 */
class PipelineTest {

    @Test
    void samplingItsRunTimeChangesItsLimitsAndItt() throws Exception {
        AgentRun run = AgentRun.run(PipelineApp.class, "pipeline.scenario=runtime", "fr.observability.trace.compression=none",
                "fr.observability.trace.sampling.ratio=0",
                "fr.gcs.datapack.longest.threshold=400", "fr.observability.trace.itt.txn.max=2", "fr.observability.trace.span.child.limit=2");
        String all = run.output + run.backendOutput;
        // With compression none, the backend reports no content encoding.
        assertTrue(run.backendOutput.contains("encoding=null"), all);
        // ratio 0: the master and its child are recorded, in one trace, and neither is sampled nor shipped
        String trace = between(run.output, "unsampled span=", " sampled=false").split("trace=")[1];
        assertTrue(run.output.contains("unsampledChild span=") && run.output.contains("trace=" + trace + " sampled=false"), all);
        assertEquals(0, run.spansWith("trace=" + trace).size(), all);
        // messaging relation "none" (the settings' default) takes nothing from the message
        assertTrue(run.output.contains("consumerBefore span=") && !run.output.contains("trace=0af7651916cd43dd8448eb211c80319c"), all);

        // after tracingConfigEvent: ratio 1, and messages link
        String master = between(run.spansWith("name=Sampled ").get(0), " id=", " ");
        assertEquals(1, run.spansWith("name=SampledChild", "parent=" + master).size(), all);
        assertEquals(1, run.spansWith("name=Consumer ", "links=1").size(), all);
        // after transactionHeadersConfigEvent: the header named by the property; semantic attributes per flavour
        assertEquals(1, run.spansWith("name=WebRequest", "kind=SPAN_KIND_SERVER", "http.method=GET", "http.request.header.x_pipeline=").size(), all);
        assertEquals(1, run.spansWith("name=HttpClient", "kind=SPAN_KIND_CLIENT", "http.method=POST").size(), all);

        // ITT: slow and erroring masters with their reason, two per window
        assertEquals(1, run.spansWith("name=Slow ", "reason=", "SLO").size(), all);
        // The trailing space keeps FailingPastLimit out of this match.
        assertEquals(1, run.spansWith("name=Failing ", "reason=", "ERR").size(), all);
        assertEquals(0, run.spansWith("name=FailingPastLimit", "reason=").size(), all);

        // children past the limit of 2 are flagged, and counted on the parent
        assertEquals(4, run.spansWith("name=Member").size(), all);
        assertEquals(2, run.spansWith("name=Member", "too_many_children=true").size(), all);
        // Four members with a limit of 2 leave two flagged, and two counted as culled on Crowd,
        // both directly and in total.
        assertEquals(1, run.spansWith("name=Crowd", "direct_children.culled.count=2", "total_children.culled.count=2").size(), all);
    }

    @Test
    void excludedTransactionsGetNoSpan() throws Exception {
        // Noise is rejected anywhere and Lonely only as a master, and the mongo and cftag settings
        // are off, which the loops below expect to exclude MongoDB and CFHTTP.
        AgentRun run = AgentRun.run(PipelineApp.class, "pipeline.scenario=exclusions", "fr.observability.trace.is_test_suite=true",
                "fr.observability.trace.sampling.rejected.flavours.singular=Noise",
                "fr.observability.trace.sampling.rejected.flavours.singular.mastertxn=Lonely",
                "fr.observability.trace.sampling.fullmongotrace.enabled=false", "fr.observability.trace.sampling.cftag.enabled=false");
        for (String excluded : new String[]{"Noise", "MongoDB", "CFHTTP", "Lonely", "ownEndpoint"}) {
            assertTrue(run.output.contains(excluded + " span=null"), run.output);
        }
        // An excluded transaction prints span=null and a kept one prints an id, so this loop
        // checks for the prefix and against the null form.
        for (String kept : new String[]{"Kept", "lonelyInContext", "otherEndpoint"}) {
            assertTrue(run.output.contains(kept + " span=") && !run.output.contains(kept + " span=null"), run.output);
        }
    }

    @Test
    void attributesAndShipperSettings(@TempDir Path dir) throws Exception {
        // The hostname is longer than the value limit of 16 set below; the test expects it cut to
        // its first 16 characters, pipeline-host-be, followed by three dots.
        Path settings = Files.writeString(dir.resolve("settings.properties"),
                "name=pipeline-svc\nhostname=pipeline-host-beyond-the-limit\ncloud.group=pipeline-group\nrequest.header.names=X-From-Settings\n");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // an endpoint naming the vendor: snappy whatever the compression property says
        TraceBackend backend = new TraceBackend(0, new PrintStream(printed, true, "UTF-8"));
        try {
            AgentRun.run(PipelineApp.class, "pipeline.scenario=attributes", "fr.settings=" + settings,
                    "fr.observability.trace.endpoint=http://127.0.0.1:" + backend.getPort() + "/traces/v1/fusionreactor",
                    "fr.observability.trace.compression=gzip", "fr.observability.trace.labels=team:core,tier:web",
                    "fr.observability.trace.attributes.datapack.obfuscation.enabled=true", "fr.observability.trace.value.limit=16",
                    "fr.observability.trace.shipper.basicauth.user=pipe", "fr.observability.trace.shipper.basicauth.password=secret",
                    "fr.observability.trace.shipper.store.size=1");
        } finally {
            // Stopped in finally so the backend's port is released even when the run throws.
            backend.stop();
        }
        String out = printed.toString("UTF-8");
        // Labels team:core,tier:web become team=core and tier=web; service.name and job both come
        // from the settings file's name.
        for (String part : new String[]{"encoding=snappy user=pipe", "service.name=pipeline-svc", "job=pipeline-svc",
                "instance=pipeline-host-be...", "group=pipeline-group", "team=core", "tier=web", "os.type=", "process.pid="}) {
            assertTrue(out.contains(part), part + " in " + out);
        }
        // the queue of one keeps the last span closed
        assertEquals(1, backend.spans.size(), out);
        for (String part : new String[]{"name=WebRequest", "description=?", "http.request.header.x_from_settings="}) {
            assertTrue(backend.spans.get(0).contains(part), out);
        }
    }

    /**
     * Returns the text after the first occurrence of start, up to the next occurrence of end after
     * it.
     */
    private static String between(String text, String start, String end) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }
}
