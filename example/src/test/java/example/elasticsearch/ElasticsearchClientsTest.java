/*
 * Launches ElasticsearchApp once with the agent, then checks counts of span lines chosen by sets
 * of substrings, and the handler lines the application printed. The setup finds the host
 * transaction's span by its description and keeps parent= followed by that span's id. The
 * client-span checks add this as one more required part, so only spans directly under that
 * transaction count. assertAll runs every count check and reports all failures at once, together
 * with the backend output.
 */
package example.elasticsearch;

import example.AgentRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 13: with the agent attached, each request of either client is a client span under the host's transaction,
 * with its description and node; the search of a missing index is in error; each answer to an async request of the
 * high-level client is a Callback span; the handler of an untracked async request runs once, even when it throws.
 */
class ElasticsearchClientsTest {
    /**
     * Shared run, filled once by the static setup.
     */
    private static AgentRun run;
    /**
     * parent= plus the host span's id, used as one more substring filter.
     */
    private static String parent;

    @BeforeAll
    static void runTheApplication() throws Exception {
        run = AgentRun.run(ElasticsearchApp.class);
        // done is printed only after every client call has returned, so its absence means the run
        // stopped early.
        assertTrue(run.output.contains("done"), run.output);
        // Joining the matching lines lets one find take the first id= that has a space on each
        // side; \w+ takes the id's word characters.
        Matcher host = Pattern.compile(" id=(\\w+) ").matcher(String.join("\n", run.spansWith("description=issue13")));
        assertTrue(host.find(), run.backendOutput);
        parent = "parent=" + host.group(1);
    }

    @Test
    void highLevelClientRequestsAreSpansWithDescriptionAndNode() {
        // 7 counts the high-level client's requests inside the host: two indexes, one search, one
        // bulk, the missing-index search and two async searches. The request in throwingHandlers
        // runs after the host closes, so it has no such parent. The 2 Callback spans are one per
        // async answer. The trailing space in name=SearchRequest keeps longer names out.
        assertAll(run.backendOutput,
                () -> assertEquals(7, run.spansWith("flv=Elasticsearch", "kind=SPAN_KIND_CLIENT", parent, "net.peer.name=127.0.0.1",
                        "net.peer.port=").size()),
                () -> assertEquals(2, run.spansWith("flv=Elasticsearch", "name=Callback", "description=Callback: Search: ").size()),
                () -> assertEquals(2, run.spansWith("name=IndexRequest", "description=Index: books", "db.elasticsearch.index=books").size()),
                () -> assertEquals(1, run.spansWith("name=SearchRequest ", "description=Search: books", "STATUS_CODE_OK").size()),
                () -> assertEquals(1, run.spansWith("name=BulkRequest", "description=Bulk: requests[1], indices[books]", "index=[books]").size()),
                () -> assertEquals(1, run.spansWith("name=SearchRequest ", "description=Search: missing", "STATUS_CODE_ERROR").size()));
    }

    @Test
    void jestRequestsAreSpansWithDescriptionAndNode() {
        // 5 counts jest's requests: two indexes, the search, the bulk and the missing-index
        // search. The async search in throwingHandlers falls outside the host.
        List<String> spans = run.spansWith("flv=Jest", "kind=SPAN_KIND_CLIENT", parent, "net.peer.name=127.0.0.1");
        assertAll(run.backendOutput,
                () -> assertEquals(5, spans.size()),
                () -> assertEquals(2, run.spansWith("flv=Jest", "name=Index", "description=Index: films").size()),
                () -> assertEquals(1, run.spansWith("flv=Jest", "name=Search ", "description=Search: films", "STATUS_CODE_OK").size()),
                () -> assertEquals(1, run.spansWith("flv=Jest", "name=Bulk", "description=Bulk: films").size()),
                () -> assertEquals(1, run.spansWith("flv=Jest", "name=Search ", "description=Search: missing", "STATUS_CODE_ERROR").size()));
    }

    @Test
    void theOwnHandlerOfAnUntrackedListenerRunsOnceWhenItThrows() {
        // Only lines containing " throwing " are compared, in printed order. Each count must be 1,
        // so a handler that ran twice or not at all fails.
        assertEquals(List.of("rhlc throwing failure handler ran 1", "jest throwing result handler ran 1"),
                run.output.lines().filter(line -> line.contains(" throwing ")).collect(Collectors.toList()), run.output);
    }
}
