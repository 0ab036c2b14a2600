/*
 * Runs TestSuiteApp in test-suite mode and checks from its printed lines that the server span came
 * back with the caller's parent and the route, that a second collect is empty, and that nothing
 * reached the backend.
 */
package example.testsuite;

import example.AgentRun;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test-suite mode: the trace's spans are collected in the application's JVM instead of shipped.
 */
class TestSuiteCollectTest {

    @Test
    void theCollectorInTheLaunchRegistryGivesTheTracesSpansOnce() throws Exception {
        AgentRun run = AgentRun.run(TestSuiteApp.class, "fr.observability.trace.is_test_suite=true");
        assertTrue(run.output.contains("collected name=WebRequest kind=SPAN_KIND_SERVER trace=" + TestSuiteApp.TRACE
                + " parent=00f067aa0ba902b7 route=/hello/{name}"), run.output);
        assertTrue(run.output.contains("collected again 0"), run.output);
        assertEquals(0, run.spans.size(), run.backendOutput);
    }
}
