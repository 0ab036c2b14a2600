package example.vertx;

import example.AgentRun;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A Vert.x 4 server with the agent attached: each request it serves is a server span at the backend, with URL, method,
 * status and the configured headers; the one whose handler throws is in error.
 */
class VertxAppTest {

    @Test
    void eachServedRequestReachesTheBackendAsAServerSpan() throws Exception {
        AgentRun run = AgentRun.run(VertxApp.class, "example.linger=2000",
                "fr.observability.trace.attributes.request.headers=Cookie",
                "fr.observability.trace.attributes.response.headers=X-Greeting");
        assertEquals(3, run.spansWith("name=Vertx", "kind=SPAN_KIND_SERVER", "http.method=GET").size(), run.output + run.backendOutput);
        assertEquals(1, run.spansWith("status=STATUS_CODE_OK", "/hello?name=world", "http.status_code=200",
                "http.request.header.cookie=", "session=abc123", "http.response.header.x_greeting=").size(), run.backendOutput);
        assertEquals(1, run.spansWith("status=STATUS_CODE_OK", "http.url=http://127.0.0.1:", "/missing", "http.status_code=404").size(), run.backendOutput);
        assertEquals(1, run.spansWith("status=STATUS_CODE_ERROR", "description=http://127.0.0.1:", "/fail", "failing on purpose").size(), run.backendOutput);
    }
}
