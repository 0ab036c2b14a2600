package example.mongo;

import example.AgentRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MongoApp with the agent attached: the command listener that the agent adds to the client settings makes each
 * command a client span with the database attributes, under the application's transaction, for the sync and the
 * async driver alike.
 */
class MongoAppTest {
    private static AgentRun run;

    @BeforeAll
    static void runTheApplication() throws Exception {
        run = AgentRun.run(MongoApp.class);
    }

    @Test
    void syncCommandsBecomeSpansWithTheDatabaseAttributes() {
        String parent = "parent=" + spanId(run.spansWith("name=MongoApp", "subFlavour=sync"));
        for (String command : new String[] {"insert", "find"}) {
            assertEquals(1, run.spansWith(parent, "name=" + command + " shop.orders", "kind=SPAN_KIND_CLIENT", "flv=MongoDB Command",
                    "db.name=shop", "db.operation=" + command, "db.mongodb.collection=orders", "net.peer.port=").size(),
                    run.output + run.backendOutput);
        }
    }

    @Test
    void asyncCommandsRunInTheCallersTraceAndItsTransactionLinksThem() {
        String parent = "parent=" + spanId(run.spansWith("name=MongoApp", "subFlavour=async"));
        assertEquals(1, run.spansWith(parent, "name=insert shop.items", "db.operation=insert").size(), run.output + run.backendOutput);
        assertEquals(1, run.spansWith(parent, "name=find shop.items", "db.operation=find").size(), run.backendOutput);
        assertTrue(run.output.contains("async read 2"), run.output);
        assertTrue(run.output.matches("(?s).*async links \\[MongoDB Command\\[[^]]*], MongoDB Command\\[[^]]*]].*"), run.output);
    }

    private static String spanId(List<String> spans) {
        assertEquals(1, spans.size(), run.output + run.backendOutput);
        return spans.get(0).replaceAll(".* id=(\\w+) .*", "$1");
    }
}
