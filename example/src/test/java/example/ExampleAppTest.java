package example;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The README's start: the example with the agent attached; each request becomes a server span at the backend.
 */
class ExampleAppTest {

    @Test
    void eachRequestReachesTheBackendAsAServerSpan() throws Exception {
        AgentRun run = AgentRun.run(ExampleApp.class, "example.port=0", "example.linger=3000");
        assertEquals(4, run.spansWith("name=WebRequest", "kind=SPAN_KIND_SERVER").size(), run.output + run.backendOutput);
        assertEquals(1, run.spansWith("description=http://127.0.0.1", "/fail", "status=STATUS_CODE_ERROR").size(), run.backendOutput);
        assertEquals(1, run.spansWith("trace=0af7651916cd43dd8448eb211c80319c", "parent=b7ad6b7169203331", "/hello/child").size(), run.backendOutput);
    }
}
