package example;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // Jersey on Grizzly: the matched route and path parameters, the body, the status, content type and length
        assertEquals(1, run.spansWith("http.url=http://127.0.0.1:", "/hello/world,", "http.route=/hello/{name}",
                "string_value: \"world\"", "http.status_code=200", "ct=text/", "key: \"rcl\"").size(), run.backendOutput);
        assertTrue(run.output.contains("/echo -> 200 a body"), run.output);
        assertEquals(1, run.spansWith("http.method=POST", "http.route=/echo", "http.status_code=200").size(), run.backendOutput);
        assertEquals(1, run.spansWith("http.route=/fail", "http.status_code=500", "status=STATUS_CODE_ERROR", "string_value: \"500\"").size(),
                run.backendOutput);
    }
}
