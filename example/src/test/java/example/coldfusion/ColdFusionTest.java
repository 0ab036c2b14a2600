/*
 * Launches ColdFusionApp once with the agent before all tests, then checks the spans the backend
 * received and the lines the application printed. Each test picks spans with span, which demands
 * exactly one match for its substrings, and reads their id, parent or trace values with field. A
 * parent link is proved by comparing a child's parent value to another span's id. printed checks
 * that a line appears in the child's output. The tests only read the shared run.
 */
package example.coldfusion;

import example.AgentRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ColdFusion pointcuts and monitor templates on the stand-in, through one run of ColdFusionApp with the agent.
 */
class ColdFusionTest {
    private static AgentRun run;

    @BeforeAll
    static void runPage() throws Exception {
        // One child JVM serves every test; if it throws, each test in the class fails.
        run = AgentRun.run(ColdFusionApp.class);
    }

    @Test
    void cfthreadTagIsACfthreadTransactionOfTheRequestWithTheTagsAttributes() {
        String tag = span("name=CFTHREAD", "description=<cfthread action='run' name='t1'>", "subFlavour=run");
        // The t1 run tag hangs directly under the page's WebRequest.
        assertEquals(field(span("name=WebRequest"), "id"), field(tag, "parent"));
        printed("cfthread properties: run t1 HIGH 5 2000");
    }

    @Test
    void cfthreadTaskIsAChildSpanOfTheTagLinkedFromTheTagsParent() {
        String task = span("name=CFTASK", "description=Task.invokeFunction(t1)", "subFlavour=run");
        // These two parts single out the run tag of t1, since the join tag of t1 carries
        // action='join'.
        String tag = span("name=CFTHREAD", "name='t1'>", "action='run'");
        assertEquals(field(tag, "id"), field(task, "parent"));
        assertEquals(field(tag, "trace"), field(task, "trace"));
        // Only a prefix of the request's links is checked because links sorts them, and CFTASK
        // sorts before CFUDF.
        printed("request links: [CFTASK Task.invokeFunction(t1), ");
    }

    @Test
    void runAsyncIsACfudfChildOfTheSubmittingRequestNamedAfterTheFunction() {
        // tann carries the function's name, report.
        String udf = span("name=CFUDF", "description=runAsync(report)", "subFlavour=runAsync", "tann=report");
        String request = span("name=WebRequest");
        assertEquals(field(request, "id"), field(udf, "parent"));
        assertEquals(field(request, "trace"), field(udf, "trace"));
        printed("request links: [CFTASK Task.invokeFunction(t1), CFUDF runAsync(report)]");
    }

    /** A cfthread inside the runAsync function leaves its BaseTransaction where runAsync's end reads an ITransaction. */
    @Test
    void cfthreadInsideRunAsyncIsItsChildAndItsEndStillLinks() {
        String udf = span("name=CFUDF", "runAsync(mail)");
        String tag = span("name=CFTHREAD", "name='t2'>", "action='run'");
        assertEquals(field(udf, "id"), field(tag, "parent"));
        assertEquals(field(tag, "id"), field(span("name=CFTASK", "(t2)"), "parent"));
        // The join of t2 hangs under the mail function's CFUDF, not under the t2 run tag.
        assertEquals(field(udf, "id"), field(span("name=CFTHREAD", "name='t2'>", "action='join'"), "parent"));
        printed("runAsync links: [CFTASK Task.invokeFunction(t2)]");
        // Inside mail, the transaction that the current FusionContext holds after joining t2 links
        // back to the mail CFUDF.
        printed("nested cfthread links: [CFUDF runAsync(mail)]");
    }

    @Test
    void monitorTemplatesReplaceIsMonitoringEnabledAndSetSize() {
        // The four values are read in monitor: before any switch, after the agent's switches,
        // after MONITORING_ENABLED is cleared, and after the server monitor starts.
        printed("monitoring: false true false true");
        printed("query size: 50 counted 8");
    }

    private static String span(String... parts) {
        List<String> found = run.spansWith(parts);
        // Zero matches and several matches both fail, with the parts and both outputs in the
        // message.
        assertEquals(1, found.size(), String.join(" ", parts) + "\n" + run.output + run.backendOutput);
        return found.get(0);
    }

    private static String field(String span, String name) {
        // The leading space keeps a name from matching the tail of a longer key, so asking for id
        // does not hit a key such as parentid. \S* stops at the next space and may capture
        // nothing; only the first occurrence is used.
        Matcher m = Pattern.compile(" " + name + "=(\\S*)").matcher(span);
        assertTrue(m.find(), span);
        return m.group(1);
    }

    private static void printed(String line) {
        // A plain substring check, so the line may sit anywhere in the merged output.
        assertTrue(run.output.contains(line), line + "\n" + run.output);
    }
}
